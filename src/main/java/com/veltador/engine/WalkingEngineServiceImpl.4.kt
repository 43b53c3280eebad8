/*
 * Implements the walking engine service's session shutdown, turning the live workout state into
 * one authoritative settlement per session. Settlement first reuses a pending settlement held in
 * memory, then one restored from the snapshot store, and only then freezes the live pipeline.
 * Freezing drains pending kinematic energy into the metabolic ledger and builds the settlement
 * from live telemetry, falling back to the PDR engine where telemetry is missing. It then caches,
 * persists and publishes the result. Step deduplication and settlement share stepDedupLock, so
 * step deltas and freezing never interleave.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepObservation
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.Result
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.MutableStateFlow

class WalkingEngineServiceImpl(context: Context) : IWalkingEngineService {

    /**
     * Set when a settlement is frozen or restored from disk; it is volatile so other threads see
     * it without taking a lock.
     */
    @Volatile
    private var isStoppingSession: Boolean = false

    private var pdrEngine = SensorFusionPdrEngine()
    private val metabolicLedger = SessionMetabolicIncrementLedger()

    /**
     * Supplies strictly increasing event sequence numbers to the ledger, one per recorded event,
     * including the drain event and the floor sync during a freeze.
     */
    private val ledgerEventSeqGenerator = AtomicLong(0L)

    private var activePrescription: IwtPrescriptionConfig = IwtPrescriptionConfig.defaultFallback()

    /**
     * Always taken before activePipelineLock when both are held, which keeps a single lock order
     * between the two.
     */
    private val stepDedupLock = Any()
    private val activePipelineLock = Any()
    @Volatile
    private var totalAcceptedSessionSteps: Int = 0
    private var lastSavedSessionId: String? = null

    /**
     * An empty ID still works as a key, so settlement lookups run against it unchanged.
     */
    private var activeSessionId: String = ""

    @Volatile
    private var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null

    private val _liveTelemetry = MutableStateFlow(LiveWorkoutTelemetry())

    private var sessionStartTimeUtcMs: Long = 0L

    private val recordedWgs84Trajectory = CopyOnWriteArrayList<FusedKinematicPoint>()

    /**
     * 引擎侧心率储备强度状态；缺少实时心率时作为强度比的回退值。
     */
    @Volatile
    private var engineDualObserverHrrState: Double = 0.0

    private val snapshotStore = MmkvWorkoutSnapshotStore(context)

    /**
     * 内存结算幂等缓冲池：尚未确认落盘的冻结结算，按会话 ID 索引。
     */
    private val pendingFrozenSettlementsById = linkedMapOf<String, AuthoritativeWorkoutSettlement>()

    /**
     * 已结算会话的历史记录，按会话 ID 索引。
     */
    private val settledHistoryBySessionId = linkedMapOf<String, AuthoritativeWorkoutSettlement>()
    /**
     * Together with lastSavedSessionId, decides isSessionPersisted on a new settlement and whether
     * it enters pendingFrozenSettlementsById.
     */
    private val persistedSessionIds: LinkedHashSet<String> = linkedSetOf()

    /**
     * 最近一次冻结结算落盘的结果。
     */
    @Volatile
    private var lastSnapshotPersistenceResult: Result<Unit> = Result.success(Unit)

    /**
     * 冻结当前会话并生成权威结算；已有同一会话的待处理结算时直接复用。
     */
    fun freezeAndSettleAuthoritativeSession(
        minimumTotalEnergyKcal: Double,
        liveIntensityRatio: Double? = null,
        isSlowRecoveryPhase: Boolean? = null,
        completedFastIntervals: Int? = null
    ): AuthoritativeWorkoutSettlement {
        // Holding stepDedupLock for the whole call makes repeated or concurrent calls for one
        // session return the same settlement and blocks step deduplication until it is done.
        synchronized(stepDedupLock) {
            // 优先复用内存中的待处理结算
            val inMemoryPending = pendingFrozenSettlement ?: pendingFrozenSettlementsById[activeSessionId]
            // A cached settlement is only reused when its sessionId equals activeSessionId; the
            // ledger is not touched again on this path.
            if (inMemoryPending != null && inMemoryPending.sessionId == activeSessionId) {
                pendingFrozenSettlement = inMemoryPending

                // 上次落盘失败或磁盘中缺失时重新落盘
                if (lastSnapshotPersistenceResult.isFailure ||
                    snapshotStore.restorePendingFrozenSettlement(inMemoryPending.sessionId) == null
                ) {
                    lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(inMemoryPending)
                }
                return inMemoryPending
            }

            // 其次从磁盘恢复待处理结算
            val persistedPending = snapshotStore.restorePendingFrozenSettlement(activeSessionId)
            if (persistedPending != null && persistedPending.sessionId == activeSessionId) {
                // A settlement restored from disk is returned without draining energy or
                // rebuilding telemetry; it is only cached and marks the session as stopping.
                isStoppingSession = true
                pendingFrozenSettlement = persistedPending
                pendingFrozenSettlementsById[persistedPending.sessionId] = persistedPending
                return persistedPending
            }

            // 首次结算：冻结当前会话状态
            isStoppingSession = true
            waitForInFlightActiveOperationsLocked()

            synchronized(activePipelineLock) {
                val pendingFragmentDelta = drainPendingSliceKinematicEnergyLocked()
                val currentLiveSnapshot = _liveTelemetry.value
                // Example: phase WALK with elapsed 1800 s and remaining 0 s counts as completed;
                // elapsed 0 s with remaining 0 s does not, so the phase becomes IDLE.
                val isNormalCompletion = currentLiveSnapshot.iwtSnapshot.currentPhase == IwtPhaseType.COMPLETED ||
                    (currentLiveSnapshot.iwtSnapshot.elapsedTotalSec > 0 && currentLiveSnapshot.iwtSnapshot.remainingTotalSec <= 0)

                val idleOrCompletedSnapshot = currentLiveSnapshot.iwtSnapshot.copy(
                    isWalkingValid = false,
                    isResting = false,
                    currentPhase = if (isNormalCompletion) IwtPhaseType.COMPLETED else IwtPhaseType.IDLE,
                    currentAnaerobicBattery = 0,
                    hrDeltaBpm = null
                )

                val maintainedRawMotionMetrics = currentLiveSnapshot.latestKinematics
                val maintainedLiveHeartRate = currentLiveSnapshot.latestHeartRate

                // An explicit argument wins, then the live heart-rate ratio, then the engine state
                // clamped to 0.3 to 0.92; a state of 0.0 gives 0.3 and 1.0 gives 0.92.
                val dynamicIntensityRatio = liveIntensityRatio 
                    ?: maintainedLiveHeartRate?.hrrIntensityRatio 
                    ?: engineDualObserverHrrState.coerceIn(0.3, 0.92)
                
                val dynamicSlowRecoveryPhase = isSlowRecoveryPhase 
                    ?: (currentLiveSnapshot.iwtSnapshot.currentPhase == IwtPhaseType.SLOW_WALK)
                
                // In slow recovery the current set is not yet a finished fast interval: set index
                // 3 gives 2, and index 0 gives 0 because of the floor.
                val dynamicCompletedFastIntervals = completedFastIntervals 
                    ?: if (dynamicSlowRecoveryPhase) (idleOrCompletedSnapshot.currentSetIndex - 1).coerceAtLeast(0) 
                    else idleOrCompletedSnapshot.currentSetIndex

                // Drained energy is recorded before the floor sync, so the sync sees the ledger
                // with the fragment already included.
                if (pendingFragmentDelta > 0.0) {
                    metabolicLedger.recordStepOrAltitudeEnergyEvent(
                        stepDeltaKcal = pendingFragmentDelta,
                        activeIntensityRatio = dynamicIntensityRatio,
                        isInRecoveryPeriod = false,
                        isVoidSegment = false,
                        engineEventSeq = ledgerEventSeqGenerator.incrementAndGet()
                    )
                }

                // The caller's minimum acts as a floor: minimum 120 kcal against 95 kcal of
                // kinematic energy gives 120.
                val currentKinematicKcal = maxOf(minimumTotalEnergyKcal, maintainedRawMotionMetrics?.cumulativeCaloriesKcal ?: pdrEngine.getCumulativeCaloriesKcal())
                val finalMetabolicSnapshot = metabolicLedger.syncPositiveKinematicFloor(
                    latestKinematicKcal = currentKinematicKcal,
                    activeIntensityRatio = dynamicIntensityRatio,
                    isSlowRecoveryPhase = dynamicSlowRecoveryPhase,
                    completedFastIntervals = dynamicCompletedFastIntervals,
                    engineEventSeq = ledgerEventSeqGenerator.incrementAndGet()
                )

                val finalDistanceMeters = maintainedRawMotionMetrics?.cumulativeDistanceMeters ?: pdrEngine.getCumulativeDistanceMeters()
                val finalElevationGainMeters = maintainedRawMotionMetrics?.cumulativeElevationGainMeters ?: pdrEngine.getCumulativeElevationGainMeters()
                val currentSessionId = activeSessionId
                val hasPrescriptionPersisted = lastSavedSessionId == currentSessionId || persistedSessionIds.contains(currentSessionId)
                // A start time of 0 means none was recorded, so the freeze time stands in.
                val resolvedStartTimeMs = if (sessionStartTimeUtcMs > 0L) sessionStartTimeUtcMs else System.currentTimeMillis()

                val settlement = AuthoritativeWorkoutSettlement(
                    sessionId = currentSessionId,
                    sessionStartTimeUtcMs = resolvedStartTimeMs,
                    finalIwtSnapshot = idleOrCompletedSnapshot,
                    rawMotionMetricsAtFreeze = maintainedRawMotionMetrics,
                    metabolicSnapshot = finalMetabolicSnapshot,
                    completedSteps = totalAcceptedSessionSteps,
                    cumulativeDistanceMeters = finalDistanceMeters,
                    cumulativeElevationGainMeters = finalElevationGainMeters,
                    isSessionPersisted = hasPrescriptionPersisted,
                    prescriptionId = activePrescription.prescriptionId,
                    breadcrumbTrack = recordedWgs84Trajectory.toList()
                )

                pendingFrozenSettlement = settlement
                // The history keeps every settlement, but only unpersisted sessions enter the
                // pending map that the first lookup reads.
                settledHistoryBySessionId[settlement.sessionId] = settlement
                
                if (!hasPrescriptionPersisted) {
                    pendingFrozenSettlementsById[settlement.sessionId] = settlement
                }

                // 落盘
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)

                // Speed, cadence and recovery rate are zeroed so observers see a stopped session
                // carrying the final metabolic values and step count.
                _liveTelemetry.value = currentLiveSnapshot.copy(
                    iwtSnapshot = idleOrCompletedSnapshot,
                    metabolicSnapshot = finalMetabolicSnapshot,
                    authoritativeStepCount = totalAcceptedSessionSteps,
                    estimatedSpeedKmph = 0,
                    currentCadenceSteps = 0,
                    predictedStateSource = engineDualObserverHrrState,
                    predictedRecoveryRate = 0
                )

                return settlement
            }
        }
    }

    /**
     * Runs under stepDedupLock, so a step that arrives while a settlement is being frozen waits
     * until freezeAndSettleAuthoritativeSession returns.
     */
    fun resolveDeduplicatedStepDelta(observation: StepObservation, isTrainingActive: Boolean): Int =
        synchronized(stepDedupLock) {
            resolveDeduplicatedStepDeltaLocked(observation, isTrainingActive)
        }
}
