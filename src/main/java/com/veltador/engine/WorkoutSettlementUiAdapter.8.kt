/*
 * Retries one pending workout save through the engine and then checks on its own whether the save
 * really landed, instead of trusting the retry result alone. The settlement is read before the
 * retry, and the Room entity and pending queue are read after it. From these it decides a verified
 * flag, picks an authoritative projection and rewrites or inserts the matching display record in
 * the caller's mutable list. Field conflicts go into a history kept for the life of the object,
 * and the list is trimmed last.
 */
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.storage.WorkoutSessionEntity
import java.time.ZoneId
import java.util.NoSuchElementException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * As a singleton, its conflict history is shared by every caller in the process, and the
 * copy-on-write list lets concurrent retries append without extra locking.
 */
object WorkoutSettlementUiAdapter {

    /**
     * In-memory history of reconciliation conflict events.
     */
    private val reconciliationConflictHistory = CopyOnWriteArrayList<ReconciliationConflictEvent>()

    /**
     * Authoritative source type for conflict detection and reconciliation.
     */
    enum class AuthoritativeSourceType {
        ENGINE_LIVE_LEDGER,
        PENDING_FROZEN_SETTLEMENT,
        VERIFIED_ROOM_ENTITY
    }

    /**
     * Retry a pending workout save with Room verification and authoritative reconciliation.
     *  - Verifies Room persistence after retry (valid authoritative fields, no cross-store conflicts).
     *  - Treats Room write success alone as insufficient; verifies entity matches settlement.
     *  - Rebuilds the displayed record from the authoritative projection and records field conflicts.
     */
    suspend fun retrySpecificSavedWorkoutSession(
        engine: IWalkingEngineService?,
        records: MutableList<SavedWorkoutSessionRecord>,
        sessionId: String,
        maxDisplayCount: Int = 30,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Result<SavedWorkoutSessionRecord> {
        // Fails before any lookup, so the records list is left untouched.
        if (engine == null) {
            return Result.failure(IllegalStateException("WalkingEngineService unavailable for retry"))
        }

        // Capture the settlement before the retry clears it.
        // Priority: PendingFrozenSettlement first, then SSOT
        val impl = engine as? WalkingEngineServiceImpl
        // When the engine is not WalkingEngineServiceImpl, impl is null, so the settlement and
        // entity stay null and pendingStillPresentAfterRetry is false.
        val hasWorkoutDao = impl != null && impl.hasWorkoutDaoConfigured()
        var settlement: AuthoritativeWorkoutSettlement? = impl?.getPendingFrozenSettlement(sessionId)
            ?: impl?.getSettledAuthoritativeSettlement(sessionId)

        val retryResult = engine.retryPendingWorkoutSave(sessionId)

        // Verify Room persistence result
        val savedEntity: WorkoutSessionEntity? = impl?.getPersistedRoomSessionById(sessionId)
        // A second lookup runs only when nothing was found before the retry, which catches a
        // settlement that the retry itself produced.
        if (settlement == null) {
            settlement = impl?.getPendingFrozenSettlement(sessionId)
                ?: impl?.getSettledAuthoritativeSettlement(sessionId)
        }

        // Cross-store-state conflict detection after retry
        val crossStoreConflicts = if (settlement != null && savedEntity != null) {
            // Both sides are needed for a comparison; if either is missing the result is an empty
            // list, which does not block verification.
            detectCrossStoreConflicts(settlement, savedEntity)
        } else {
            emptyList()
        }

        val roomEntityValid = isValidAuthoritativeRoomEntity(savedEntity)
        val settlementValid = isValidAuthoritativeSettlement(settlement)
        // The pending entry is still there and not yet marked as persisted.
        val pendingStillPresentAfterRetry =
            impl?.getPendingFrozenSettlement(sessionId)?.isPersistedToDatabase == false

        // With a DAO the Room entity must be valid and match the settlement; without one,
        // a valid settlement is required.
        val retryVerified = retryResult.isSuccess && !pendingStillPresentAfterRetry &&
            crossStoreConflicts.isEmpty() &&
            (if (hasWorkoutDao) {
                // With a DAO, a missing settlement does not block verification; only the entity's
                // own validity counts then.
                savedEntity != null && roomEntityValid &&
                    (settlement == null || isRoomEntityMatchingSettlement(savedEntity, settlement))
            } else {
                settlementValid
            })

        // The priority is a verified Room entity, then a valid settlement, always tagged
        // PENDING_FROZEN_SETTLEMENT even when it came from the settled lookup, then a valid but
        // unverified entity. For example, a failed retry with a valid entity and no settlement
        // still projects from Room.
        val projection = when {
            retryVerified && savedEntity != null ->
                AuthoritativeSessionProjection.fromRoomEntity(savedEntity)
            settlement != null && settlementValid ->
                AuthoritativeSessionProjection.fromSettlement(
                    settlement,
                    AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
                )
            savedEntity != null && roomEntityValid ->
                AuthoritativeSessionProjection.fromRoomEntity(savedEntity)
            else -> null
        }

        var recordIndex = records.indexOfFirst { it.sessionId == sessionId }
        // The session has no display record, so one is rebuilt, preferring the settlement over the
        // Room entity.
        if (recordIndex < 0) {
            // Record not found — create from the settlement or the Room entity if available
            val rebuilt = when {
                // Cadence falls back to 0 when the settlement has no final kinematics.
                settlement != null -> buildSavedRecordFromSettlement(
                    settlement = settlement,
                    timestampLabel = formatUtcMsToTimestampLabel(
                        settlement.startTimeUtcMs,
                        zoneId
                    ),
                    averageCadenceSpm = settlement.finalKinematics?.cadenceSpm ?: 0,
                    pendingStepsBeforeAutoFix = 0.0f,
                    persistenceState = if (retryVerified) {
                        WorkoutSavePersistenceState.SAVED
                    } else {
                        WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
                    }
                )
                savedEntity != null -> buildSavedRecordFromRoomEntity(
                    entity = savedEntity,
                    trajectoryPoints = impl?.getPersistedTrajectoryPointsForSession(sessionId) ?: emptyList(),
                    zoneId = zoneId
                )
                else -> null
            }
            if (rebuilt != null) {
                // Inserted at the front, so index 0 now refers to it.
                records.add(0, rebuilt)
                recordIndex = 0
            }
        }

        if (recordIndex < 0) {
            // With neither source present, the retry's own exception wins over the generic
            // not-found error.
            return Result.failure(
                retryResult.exceptionOrNull()
                    ?: NoSuchElementException("Session $sessionId not found in Room or pending queue")
            )
        }

        val record = records[recordIndex]

        val persistenceState = when {
            retryVerified -> WorkoutSavePersistenceState.SAVED
            // LEGACY_UNVERIFIED applies only when an entity exists, fails validation and has no
            // settlement to compare against; every other unverified case stays retryable.
            savedEntity != null && !roomEntityValid && settlement == null ->
                WorkoutSavePersistenceState.LEGACY_UNVERIFIED
            else -> WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
        }

        val failureReason = if (retryVerified) {
            null
        } else {
            // The reason comes from the retry exception message first, then the cross-store
            // conflicts, then a generic text.
            retryResult.exceptionOrNull()?.message
                ?: if (crossStoreConflicts.isNotEmpty()) {
                    "Cross-store conflict after retry: ${crossStoreConflicts.joinToString("; ")}"
                } else {
                    "Room database retry failed"
                }
        }

        val updatedRecord = if (projection != null) {
            // Cross-store and field-level conflicts are merged into one reason and kept in history.
            val fieldConflicts = detectAuthoritativeFieldConflicts(record, projection)
            // distinct drops a conflict string that both checks reported.
            val allConflicts = (crossStoreConflicts + fieldConflicts).distinct()
            val conflictReason = if (allConflicts.isNotEmpty()) {
                val reason = "RECONCILED_ON_RETRY_FROM_${projection.sourceType.name}: ${allConflicts.joinToString("; ")}"
                // History grows only when conflicts exist; otherwise the record keeps its earlier
                // conflict reason.
                reconciliationConflictHistory.add(
                    ReconciliationConflictEvent(
                        sessionId,
                        projection.snapshotVersion,
                        projection.sourceType,
                        allConflicts,
                        reason
                    )
                )
                reason
            } else {
                record.reconciliationConflictReason
            }
            rebuildSavedRecordFromAuthoritative(
                record,
                projection,
                persistenceState,
                failureReason,
                conflictReason,
                zoneId
            )
        } else {
            // Without any projection, only the status fields change and the displayed data stays
            // as it was.
            record.copy(
                persistenceState = persistenceState,
                lastSaveFailureReason = failureReason
            )
        }

        records[recordIndex] = updatedRecord
        // Trimming runs after the replacement and may reorder or drop entries, so callers should
        // use the returned record rather than recordIndex.
        trimDisplayRecordsPreservingRetryable(
            records,
            maxDisplayCount,
            zoneId
        )

        // The list is updated even when verification fails, so the UI shows the retryable state
        // along with the reason.
        return if (retryVerified) {
            Result.success(updatedRecord)
        } else {
            Result.failure(
                retryResult.exceptionOrNull()
                    ?: IllegalStateException(updatedRecord.lastSaveFailureReason ?: "Retry verification failed")
            )
        }
    }
}
