/*
 * Commits a frozen workout settlement to Room and then brings every other store into line with it:
 * the snapshot store, the in-memory caches and history, the live telemetry flow and the badge
 * service. The path runs in a fixed order. A settlement that has anomalies, or a snapshot store
 * that has already failed, stops the save before any write. Room is then read, written and read
 * back for checking. Only after that are the caches filled, the pending snapshot removed and the
 * session marked persisted under stepDedupLock. A session saved for the first time also refreshes
 * the weekly totals, evaluates badges and may stop the foreground service.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.ISocialStoreService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import com.veltador.core.storage.TrajectoryChunkCodec
import com.veltador.core.storage.TrajectoryChunkEntity
import com.veltador.core.storage.WorkoutDao
import com.veltador.core.storage.WorkoutSessionEntity
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.roundToInt

class WalkingEngineServiceImpl : IWalkingEngineService {

    /**
     * The telemetry value is never changed in place. It is replaced with a copy, so collectors of
     * the flow see each update as a new value.
     */
    internal lateinit var _liveTelemetry: MutableStateFlow<LiveWorkoutTelemetry>

    internal lateinit var recordedWgs84Trajectory: CopyOnWriteArrayList<FusedKinematicPoint>
    internal lateinit var activePrescription: IwtPrescriptionConfig
    /**
     * This map holds settlements that are frozen but not yet stored. An entry is removed only
     * after its Room write has been verified and its snapshot removed.
     */
    internal lateinit var pendingFrozenSettlementsById: LinkedHashMap<String, AuthoritativeWorkoutSettlement>
    /**
     * When this settlement's id matches the session just saved, it is swapped for the copy that
     * has isPersisted set to true.
     */
    @Volatile
    internal var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null
    internal lateinit var settledHistoryBySessionId: LinkedHashMap<String, AuthoritativeWorkoutSettlement>
    /**
     * Only Room rows that passed isValidAuthoritativeRoomEntity or the post-commit match check are
     * stored here.
     */
    internal lateinit var latestVerifiedRoomSessionsCache: ConcurrentHashMap<String, WorkoutSessionEntity>
    /**
     * This cache takes any Room row read back, including a newer row that made the save throw.
     */
    internal lateinit var latestRoomSessionsRawCache: ConcurrentHashMap<String, WorkoutSessionEntity>
    /**
     * Together with lastSavedSessionId, this set decides whether a save is a repeat, which skips
     * the weekly refresh and badges.
     */
    internal lateinit var persistedSessionIds: LinkedHashSet<String>
    /**
     * In this code the lock guards lastSavedSessionId, persistedSessionIds,
     * settledHistoryBySessionId and pendingFrozenSettlementsById.
     */
    internal lateinit var stepDedupLock: Any

    internal lateinit var snapshotStore: MmkvWorkoutSnapshotStore
    /**
     * When this is null, every Room step is skipped and the newly built entity goes into both
     * caches without a readback.
     */
    internal var workoutDao: WorkoutDao? = null
    private var lastSavedSessionId: String? = null
    internal var appContext: Context? = null

    @Volatile
    private var persistedWeeklyFastWalkSeconds: Int = 0
    @Volatile
    internal var lastSnapshotPersistenceResult: Result<Unit>? = null

    /**
     * Returns the session id once the save is done. Any failed read, version conflict or readback
     * mismatch throws instead, so a caller that gets a return value knows Room matched the
     * settlement.
     */
    internal suspend fun persistSettlementToRoomInternal(
        settlement: AuthoritativeWorkoutSettlement,
        isCurrentActiveSession: Boolean,
    ): String {
        // While the recorded snapshot result is a failure, each call throws here before reading or
        // writing Room.
        lastSnapshotPersistenceResult?.let { result ->
            if (result.isFailure) {
                throw result.exceptionOrNull() ?: IllegalStateException(
                    "Persistent snapshot store failed while committing frozen settlement ${settlement.sessionId}"
                )
            }
        }

        // A settlement with anomalies is logged as a conflict event and rejected, and nothing is
        // written anywhere.
        val anomalies = WorkoutSettlementUiAdapter.detectSettlementAnomalies(settlement)
        if (anomalies.isNotEmpty()) {
            val auditMessage = "INVALID_FROZEN_SETTLEMENT(${settlement.sessionId}): ${anomalies.joinToString("; ")}"
            WorkoutSettlementUiAdapter.recordReconciliationConflictEvent(
                WorkoutSettlementUiAdapter.ReconciliationConflictEvent(
                    sessionId = settlement.sessionId,
                    snapshotVersion = settlement.settledLedger.snapshotVersion,
                    authoritativeSource = WorkoutSettlementUiAdapter.AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                    conflictingFields = anomalies,
                    auditMessage = auditMessage
                )
            )
            throw IllegalStateException(auditMessage)
        }

        val safeSessionId = settlement.sessionId
        // This is read before any write, because the same call later adds the id to
        // persistedSessionIds.
        val wasAlreadySaved = synchronized(stepDedupLock) {
            lastSavedSessionId == safeSessionId || safeSessionId in persistedSessionIds
        }

        // durationSec is the rounded activeDurationSec, raised to at least the elapsed time
        // clamped at zero. For example, 1799.6 and 1795 give 1800, while 0 and 1810 give 1810.
        val entity = WorkoutSessionEntity(
            sessionId = safeSessionId,
            startTimeUtcMs = settlement.startTimeUtcMs,
            totalDistanceMeters = settlement.totalDistanceMeters,
            effectiveFastWalkSeconds = settlement.finalSnapshot.effectiveFastWalkSeconds,
            elevationGainMeters = settlement.elevationGainMeters,
            totalEnergyKcal = settlement.settledLedger.totalEnergyKcal,
            prescriptionId = settlement.prescriptionId.ifBlank { activePrescription.prescriptionId },
            isSynced = false,
            totalAcceptedSteps = settlement.totalAcceptedSteps,
            durationSec = WorkoutSettlementUiAdapter.safeRoundToInt(settlement.settledLedger.activeDurationSec, 0)
                .coerceAtLeast(settlement.finalSnapshot.elapsedTotalSec.coerceAtLeast(0)),
            totalFatGrams = settlement.settledLedger.totalFatGrams,
            totalCarbsGrams = settlement.settledLedger.totalCarbsGrams,
            cumulativeBanisterTrimp = settlement.settledLedger.cumulativeBanisterTrimp,
            snapshotVersion = settlement.settledLedger.snapshotVersion
        )

        // Live trajectory points fill in only when the settlement has none and this is the current
        // session. A past session with no points packs nothing.
        val packedTrajectoryChunks = TrajectoryChunkCodec.packPointsToChunks(
            sessionId = safeSessionId,
            points = settlement.recordedTrajectoryPoints.ifEmpty {
                if (isCurrentActiveSession) recordedWgs84Trajectory.toList() else emptyList()
            }
        )

        var verifiedEntity = entity

        // The block returns nothing and is run for its effects, which change verifiedEntity.
        workoutDao?.apply {
            // If the read fails, the settlement is kept in the snapshot store before the throw, so
            // it can be tried again instead of being lost.
            val existingSession: WorkoutSessionEntity? = try {
                getSessionById(safeSessionId)
            } catch (readErr: Throwable) {
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                throw IllegalStateException("ROOM_READ_SESSION_FAILED: aborted save for sessionId=$safeSessionId to prevent overwriting unread Room state: ${readErr.message}", readErr)
            }

            // When Room already matches, the session row is not rewritten. Chunks are inserted
            // only if the session has none stored yet.
            if (existingSession != null && WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(existingSession, settlement)) {
                if (packedTrajectoryChunks.isNotEmpty()) {
                    val existingChunks = try {
                        getTrajectoryChunksForSession(safeSessionId)
                    } catch (readErr: Throwable) {
                        lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                        throw IllegalStateException("ROOM_READ_TRAJECTORY_CHUNKS_FAILED: aborted chunk verification for sessionId=$safeSessionId: ${readErr.message}", readErr)
                    }
                    if (existingChunks.isEmpty()) {
                        insertTrajectoryChunks(packedTrajectoryChunks)
                    }
                }
            } else {
                // This branch covers a missing row or a row that differs. Existing chunks are read
                // here so their sync flags can be carried over.
                val existingChunks: List<TrajectoryChunkEntity> = if (existingSession != null) {
                    val conflicts = WorkoutSettlementUiAdapter.detectCrossStoreConflicts(settlement, existingSession)
                    val conflictAuditMessage = "CROSS_STORE_CONFLICT_DURING_PERSIST($safeSessionId): ${conflicts.joinToString("; ")}"
                    WorkoutSettlementUiAdapter.recordReconciliationConflictEvent(
                        WorkoutSettlementUiAdapter.ReconciliationConflictEvent(
                            sessionId = safeSessionId,
                            snapshotVersion = settlement.settledLedger.snapshotVersion,
                            authoritativeSource = WorkoutSettlementUiAdapter.AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                            conflictingFields = conflicts,
                            auditMessage = conflictAuditMessage
                        )
                    )

                    // A Room row with a newer version wins. For example, Room at version 5 against
                    // a settlement at 4 caches the Room row and throws.
                    if (existingSession.snapshotVersion > entity.snapshotVersion) {
                        latestRoomSessionsRawCache[existingSession.sessionId] = existingSession
                        if (WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(existingSession)) {
                            latestVerifiedRoomSessionsCache[existingSession.sessionId] = existingSession
                        }
                        throw IllegalStateException(
                            "CROSS_STORE_VERSION_CONFLICT: frozen settlement snapshotVersion=${entity.snapshotVersion} < Room snapshotVersion=${existingSession.snapshotVersion} for sessionId=$safeSessionId"
                        )
                    }

                    // The chunks must be read before the replace. The error message names the
                    // risk: the REPLACE cascade would delete chunks that were never read.
                    try {
                        getTrajectoryChunksForSession(safeSessionId)
                    } catch (readErr: Throwable) {
                        lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                        throw IllegalStateException("ROOM_READ_TRAJECTORY_CHUNKS_FAILED: aborted save for sessionId=$safeSessionId to prevent REPLACE cascade from deleting existing trajectory chunks: ${readErr.message}", readErr)
                    }
                } else {
                    emptyList()
                }

                // The sync flag of an existing row is kept, so the rewrite does not mark an
                // already synced session for sync again.
                val sessionToSave = if (existingSession != null) {
                    entity.copy(isSynced = existingSession.isSynced)
                } else {
                    entity
                }

                // Sync flags are copied by index only when the counts are equal. With 3 existing
                // and 3 new chunks the flags carry over, but with 2 against 3 the new chunks keep
                // their own flags. If no chunks were packed, the existing ones are saved again.
                val remappedChunks = if (packedTrajectoryChunks.isNotEmpty() && existingChunks.size == packedTrajectoryChunks.size) {
                    packedTrajectoryChunks.mapIndexed { index, chunk ->
                        chunk.copy(isSynced = existingChunks[index].isSynced)
                    }
                } else if (packedTrajectoryChunks.isNotEmpty()) {
                    packedTrajectoryChunks
                } else {
                    existingChunks
                }

                // The session and its chunks are written in a single DAO call.
                saveCompletedWorkoutWithChunks(sessionToSave, remappedChunks)
            }

            // The row is read back so the caches hold what Room really stored, not the entity that
            // was built here.
            val afterWriteSession = try {
                getSessionById(safeSessionId)
            } catch (err: Throwable) {
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                throw IllegalStateException("ROOM_READBACK_SESSION_FAILED: post-commit readback failed for sessionId=$safeSessionId: ${err.message}", err)
            }

            verifiedEntity = afterWriteSession
                ?: throw IllegalStateException("Room readback returned null after committing sessionId=$safeSessionId")

            if (!WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(verifiedEntity, settlement)) {
                val verificationConflicts = WorkoutSettlementUiAdapter.detectCrossStoreConflicts(settlement, verifiedEntity)
                throw IllegalStateException(
                    "Room post-commit verification failed for sessionId=$safeSessionId: ${verificationConflicts.joinToString("; ")}"
                )
            }
        }

        // Both caches are filled only after verification, or straight away when there is no DAO.
        latestRoomSessionsRawCache[safeSessionId] = verifiedEntity
        latestVerifiedRoomSessionsCache[safeSessionId] = verifiedEntity

        // A failure here throws after Room has committed. The session is then left unmarked in
        // memory, and the pending snapshot is not removed.
        snapshotStore.removePendingFrozenSettlement(safeSessionId).fold(
            onSuccess = {},
            onFailure = { throwable ->
                throw throwable
                    ?: IllegalStateException("Failed to update persistent snapshot store after Room commit for $safeSessionId")
            }
        )

        // The active snapshot is cleared only for the current session, so saving a past session
        // leaves a live workout's snapshot in place.
        if (isCurrentActiveSession) {
            snapshotStore.clearActiveSessionSnapshot()
        }

        val persistedSettlement = settlement.copy(isPersisted = true)

        // All the bookkeeping for a persisted session is updated under one lock, so a reader sees
        // either all of it or none of it.
        synchronized(stepDedupLock) {
            lastSavedSessionId = safeSessionId
            persistedSessionIds.add(safeSessionId)
            settledHistoryBySessionId[safeSessionId] = persistedSettlement
            pendingFrozenSettlementsById.remove(safeSessionId)
            if (pendingFrozenSettlement?.sessionId == safeSessionId) {
                pendingFrozenSettlement = persistedSettlement
            }
        }

        // A repeat save updates telemetry without recomputing weekly minutes and returns early. It
        // skips the weekly refresh, the badges and stopping the service.
        if (wasAlreadySaved) {
            if (isCurrentActiveSession || _liveTelemetry.value.sessionId == safeSessionId) {
                _liveTelemetry.value = _liveTelemetry.value.copy(
                    sessionId = safeSessionId,
                    finalSnapshot = settlement.finalSnapshot,
                    settledLedger = settlement.settledLedger,
                    totalAcceptedSteps = settlement.totalAcceptedSteps,
                    weeklyGoalMinutes = 0
                )
            }
            return safeSessionId
        }

        // Weekly seconds become rounded minutes. For example, 5430 s is 90.5, which rounds to 91.
        refreshPersistedWeeklyFastWalkSeconds()
        val totalWeeklyFastSec = persistedWeeklyFastWalkSeconds
        val reconciledWeeklyMinutes = (totalWeeklyFastSec / 60.0).roundToInt()

        // Telemetry changes only when it shows this session or the session is the active one.
        if (isCurrentActiveSession || _liveTelemetry.value.sessionId == safeSessionId) {
            _liveTelemetry.value = _liveTelemetry.value.copy(
                sessionId = safeSessionId,
                finalSnapshot = settlement.finalSnapshot,
                weeklyFastWalkMinutes = reconciledWeeklyMinutes,
                settledLedger = settlement.settledLedger,
                totalAcceptedSteps = settlement.totalAcceptedSteps,
                weeklyGoalMinutes = 0
            )
        }

        // 无有效步数时按距离和基准步幅估算
        val safeSteps = settlement.totalAcceptedSteps.takeIf { it > 0 }
            ?: (entity.totalDistanceMeters / activePrescription.baselineStrideMeters)
                .roundToInt()
                .coerceAtLeast(0)

        // Failures in the router lookup or in badge evaluation are swallowed, so they never undo
        // or fail a save that has already committed. When no steps were accepted, 1500 m with a
        // 0.75 m stride gives 2000 steps.
        runCatching {
            val socialService = VeltaDorRouter.getService(ISocialStoreService::class)
            socialService.evaluateWorkoutBadges(
                totalSteps = safeSteps,
                incrementalSessions = 1,
                weeklyFastWalkMinutes = reconciledWeeklyMinutes
            )
        }

        // The foreground service is stopped only for the active session and only when a context
        // has been set.
        if (isCurrentActiveSession) {
            appContext?.let {
                WorkoutForegroundService.stopService(it)
            }
        }

        // The same id is returned on both the first-save path and the repeat path.
        return safeSessionId
    }
}
