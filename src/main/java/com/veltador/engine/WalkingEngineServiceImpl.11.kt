/*
 * Restores a walking session after a process restart and writes a recovery snapshot on demand.
 * restoreFromCrashIfPresent runs under stateMutex and tries two paths in order. The first is a
 * finalized settlement not yet written to the database: it puts the engine into a stopping state
 * and reloads the ledger, trajectory and telemetry from that settlement. Otherwise it uses a
 * running crash-recovery bundle to rebuild the state machine, PDR engine, ledger and step
 * counters, then restarts the metronome and loops when a context is set. Step counters are reset
 * inside synchronized(stepDedupLock), and a restore never moves the sequence generators backwards.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtSegmentKey
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max
import kotlin.math.roundToInt

class WalkingEngineServiceImpl : IWalkingEngineService {
    private lateinit var context: Context
    private lateinit var stateMutex: Mutex

    private lateinit var stateMachine: JapaneseIntervalWalkingStateMachine
    private lateinit var pdrEngine: SensorFusionPdrEngine
    private lateinit var metabolicLedger: SessionMetabolicIncrementLedger
    private lateinit var snapshotStore: MmkvWorkoutSnapshotStore

    private lateinit var metronome: PcmHardwareClockMetronome
    private lateinit var activePrescription: IwtPrescriptionConfig

    /**
     * Event and time-slice sequence ids. A restore raises each one to at least the restored
     * ledger's last id, so ids issued afterwards keep increasing.
     */
    private val ledgerEventSeqGenerator = AtomicLong(0L)
    private val timeSliceSeqGenerator = AtomicLong(0L)
    @Volatile
    private var totalAcceptedSessionSteps: Int = 0
    /**
     * Lock for the step counters and precredit bookkeeping below. Every shown write to them runs
     * inside synchronized(stepDedupLock) while the caller already holds stateMutex.
     */
    private lateinit var stepDedupLock: Any

    /**
     * Step total at the last counter sync. Every restore sets it equal to
     * totalAcceptedSessionSteps, so no step delta is pending right after a restore.
     */
    private var acceptedStepsAtLastCounterSync: Int = 0
    private var pendingSliceKinematicEnergyKcal: Double = 0.0
    @Volatile
    private var lastAcceptedStepDelta: Int = 0
    @Volatile
    private var engineDualObserverHrrState: Double = 0.0
    @Volatile
    private var isStoppingSession: Boolean = false

    // Finalized session settlement, used by crash-recovery restore to rebuild final UI totals without re-integrating partial live state.
    @Volatile
    private var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null
    // Pending frozen settlements not yet persisted to the database, keyed by session id.
    private lateinit var pendingFrozenSettlementsById: LinkedHashMap<String, AuthoritativeWorkoutSettlement>
    // Session ids already persisted to the database; their settlements are not restored as pending.
    private lateinit var persistedSessionIds: LinkedHashSet<String>

    /**
     * Cleared only on the frozen-settlement path. The bundle path leaves it as it is and resets
     * only the plain counters.
     */
    private lateinit var pendingBatchPrecreditIntervals: ArrayDeque<BatchPrecreditIntervalRecord>

    private lateinit var unreconciledSingleStepSlices: ArrayDeque<UnreconciledSingleStepSlice>
    private var sessionStartTimeUtcMs: Long = 0L
    private var activeSessionId: String? = null
    /**
     * A CopyOnWriteArrayList, so readers can iterate it while a restore clears it and refills it.
     */
    private lateinit var recordedWgs84Trajectory: CopyOnWriteArrayList<FusedKinematicPoint>
    private var unmatchedBatchPrecreditSteps: Int = 0
    private var singleStepsAcceptedSinceLastBatchSync: Int = 0
    @Volatile
    private var latestClosedLoopTargetSpm: Int = 0
    @Volatile
    private var lastObservedSegmentKey: IwtSegmentKey? = null

    private lateinit var _liveTelemetry: MutableStateFlow<LiveWorkoutTelemetry>

    /**
     * Returns true when a frozen settlement was restored, when the same session is already running
     * with at least the persisted progress, or when a running bundle was resumed. It returns false
     * when nothing is found or the bundle is not running.
     */
    suspend fun restoreFromCrashIfPresent(): Boolean {
        stateMutex.withLock {
            val persistedMap = snapshotStore.restoreAllPendingFrozenSettlements()
            if (persistedMap.isNotEmpty()) {
                synchronized(stepDedupLock) {
                    persistedMap.forEach { settlement ->
                        if (!settlement.isPersistedToDatabase && !persistedSessionIds.contains(settlement.sessionId)) {
                            pendingFrozenSettlementsById[settlement.sessionId] = settlement
                        }
                    }
                }
            }

            // A pending frozen settlement is not restored while an unfinished crash recovery session is present.
            val hasActiveCrashRecoverySession = snapshotStore.hasUnfinishedWorkoutSession()

            // Select the newest settlement not yet persisted to the database.
            val selectedSettlement = persistedMap.lastOrNull { !it.isPersistedToDatabase }
                ?: snapshotStore.restorePendingFrozenSettlement()

            // The check on isPersistedToDatabase runs again because the fallback settlement never
            // went through the filter above.
            if (!hasActiveCrashRecoverySession && selectedSettlement != null && !selectedSettlement.isPersistedToDatabase) {
                synchronized(stepDedupLock) {
                    activeSessionId = selectedSettlement.sessionId
                    sessionStartTimeUtcMs = selectedSettlement.startTimeUtcMs
                    isStoppingSession = true
                    pendingFrozenSettlement = selectedSettlement
                    pendingFrozenSettlementsById[selectedSettlement.sessionId] = selectedSettlement
                    totalAcceptedSessionSteps = selectedSettlement.totalAcceptedSteps
                    acceptedStepsAtLastCounterSync = selectedSettlement.totalAcceptedSteps
                    singleStepsAcceptedSinceLastBatchSync = 0
                    unmatchedBatchPrecreditSteps = 0
                    pendingBatchPrecreditIntervals.clear()
                    unreconciledSingleStepSlices.clear()
                    pendingSliceKinematicEnergyKcal = 0.0
                    lastAcceptedStepDelta = 0
                }

                // Restore the live session UI values from the frozen settlement.
                metabolicLedger.restoreFromSnapshot(selectedSettlement.settledLedger)
                // max keeps the generator from moving backwards when it has already gone past the
                // settlement's ids. For example, a current value of 40 against a stored 25 stays
                // at 40.
                ledgerEventSeqGenerator.set(max(ledgerEventSeqGenerator.get(), selectedSettlement.settledLedger.lastEventSeqId))
                timeSliceSeqGenerator.set(max(timeSliceSeqGenerator.get(), selectedSettlement.settledLedger.lastTimeSliceSeqId))

                // The trajectory is replaced, not extended, so points from an earlier session are
                // not mixed into the settlement's route.
                recordedWgs84Trajectory.clear()
                recordedWgs84Trajectory.addAll(selectedSettlement.recordedTrajectoryPoints)

                _liveTelemetry.value = _liveTelemetry.value.copy(
                    sessionId = selectedSettlement.sessionId,
                    iwtSnapshot = selectedSettlement.finalSnapshot,
                    latestKinematics = selectedSettlement.finalKinematics,
                    settledLedger = selectedSettlement.settledLedger,
                    totalAcceptedSteps = selectedSettlement.totalAcceptedSteps,
                    lastAcceptedStepDelta = 0
                )
                return true
            }

            // Reached when no frozen settlement qualified, or when an unfinished session takes
            // priority over one.
            if (!snapshotStore.hasUnfinishedWorkoutSession()) return false
            val bundle = snapshotStore.restoreCrashRecoveryBundle() ?: return false
            if (!bundle.latestIwtSnapshot.isRunning) return false

            // The distance comes from the PDR recovery state, then the last kinematic point, and
            // then defaults to 0.0. It is used only for the progress comparison below.
            val bundleDistance = bundle.pdrRecoveryState?.totalDistanceMeters
                ?: bundle.latestKinematicPoint?.cumulativeDistanceMeters
                ?: 0.0

            // Already running the same session with at least the persisted progress: nothing to restore.
            if (
                _liveTelemetry.value.iwtSnapshot.isRunning &&
                (activeSessionId == bundle.sessionId &&
                    totalAcceptedSessionSteps >= bundle.acceptedSessionSteps &&
                    pdrEngine.cumulativeDistanceMeters >= bundleDistance &&
                    metabolicLedger.currentSnapshot().totalEnergyKcal >= (bundle.latestMetabolicLedger?.totalEnergyKcal ?: 0.0))
            ) {
                // Returns early without touching any state, so a live session is not rolled back
                // to an older snapshot.
                return true
            }

            activeSessionId = bundle.sessionId
            sessionStartTimeUtcMs = bundle.startTimeUtcMs
            activePrescription = bundle.prescription.sanitized()
            isStoppingSession = false
            pendingFrozenSettlement = null

            // The machine is rebuilt from the sanitized prescription before its snapshot is
            // applied, so the restored phase and set are read against the same settings that are
            // now active.
            stateMachine = JapaneseIntervalWalkingStateMachine(activePrescription).also { machine ->
                machine.restoreFromSnapshot(bundle.latestIwtSnapshot)
            }

            pdrEngine.restoreFromRecoveryState(bundle.pdrRecoveryState, bundle.latestKinematicPoint)

            val persistedLedger = bundle.latestMetabolicLedger
            if (persistedLedger != null) {
                metabolicLedger.restoreFromSnapshot(persistedLedger)
                ledgerEventSeqGenerator.set(max(ledgerEventSeqGenerator.get(), persistedLedger.lastEventSeqId))
                timeSliceSeqGenerator.set(max(timeSliceSeqGenerator.get(), persistedLedger.lastTimeSliceSeqId))
            } else if (pdrEngine.cumulativeCaloriesKcal > 0.0) {
                val restoredPhaseIsSlow = bundle.latestIwtSnapshot.currentPhase == IwtPhaseType.SLOW_WALK
                metabolicLedger.syncPositiveKinematicFloor(
                    totalEnergyKcal = pdrEngine.cumulativeCaloriesKcal,
                    appliedMetForSlice = if (restoredPhaseIsSlow) 0.45 else 0.74,
                    isSlowWalk = restoredPhaseIsSlow,
                    currentSetIndex = (bundle.latestIwtSnapshot.currentSetIndex - 1).coerceAtLeast(0),
                    sourceEventSeqId = ledgerEventSeqGenerator.incrementAndGet()
                )
            }

            synchronized(stepDedupLock) {
                // Without persisted steps, estimate them from the restored distance and stride length.
                totalAcceptedSessionSteps = max(
                    totalAcceptedSessionSteps,
                    bundle.acceptedSessionSteps.takeIf { it > 0 }
                        ?: (pdrEngine.cumulativeDistanceMeters / activePrescription.baselineStrideMeters.coerceAtLeast(0.5)).roundToInt().coerceAtLeast(0)
                )
                acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
                singleStepsAcceptedSinceLastBatchSync = 0
                unmatchedBatchPrecreditSteps = 0
                pendingSliceKinematicEnergyKcal = 0.0
                lastAcceptedStepDelta = 0
            }

            // Example: a distance of 1234.567 m is rounded to 1234.57, elevation to one decimal,
            // and speed is set to zero because the walker is not known to be moving at restore.
            val restoredKinematics = bundle.latestKinematicPoint?.copy(
                cumulativeDistanceMeters = (pdrEngine.cumulativeDistanceMeters * 100.0).roundToInt() / 100.0,
                cumulativeElevationGainMeters = (pdrEngine.cumulativeElevationGainMeters * 10.0).roundToInt() / 10.0,
                cumulativeCaloriesKcal = (pdrEngine.cumulativeCaloriesKcal * 100.0).roundToInt() / 100.0,
                instantaneousSpeedMps = 0.0
            )

            if (restoredKinematics != null) {
                // A point is added only if its timestamp differs from the last one, so repeated
                // restores do not append the same point twice.
                if (recordedWgs84Trajectory.isEmpty() || recordedWgs84Trajectory.last().timestampMs != restoredKinematics.timestampMs) {
                    recordedWgs84Trajectory.add(restoredKinematics)
                }
            }

            latestClosedLoopTargetSpm = bundle.latestIwtSnapshot.targetMetronomeSpm
            lastObservedSegmentKey = bundle.latestIwtSnapshot.segmentKey
            refreshPersistedWeeklyFastWalkSeconds()

            updateLiveTelemetry(bundle.latestIwtSnapshot, restoredKinematics, _liveTelemetry.value.latestHeartRate)
            // Without a context, only the metronome's target tempo is updated. Nothing is started
            // or subscribed.
            if (::context.isInitialized) {
                // A paused snapshot keeps the metronome silent. The streams and loop still start,
                // so that resuming works.
                if (!bundle.latestIwtSnapshot.isPaused) {
                    metronome.start(bundle.latestIwtSnapshot.targetMetronomeSpm)
                }
                subscribeExternalTelemetryStreams()
                startOneSecondEngineLoop()
            } else {
                metronome.updateTargetSpm(bundle.latestIwtSnapshot.targetMetronomeSpm)
            }
            return true
        }
    }

    /**
     * Runs outside stateMutex. It first pushes any pending slice energy into the ledger using the
     * last HRR observer value, then persists the current telemetry snapshot and kinematics.
     */
    fun commitRecoverySnapshotNow() {
        flushPendingSliceKinematicEnergyToLedgerLocked(
            instantaneousHrrFraction = engineDualObserverHrrState
        )

        // The snapshot is read once, so the IWT snapshot and kinematics that are persisted come
        // from the same telemetry value.
        val currentTele = _liveTelemetry.value
        persistCrashRecoverySnapshot(
            snapshot = currentTele.iwtSnapshot,
            kinematics = currentTele.latestKinematics
        )
    }
}
