/*
 * Runs an interval-walking workout session: it starts, pauses and resumes the session while
 * coordinating a phase state machine, a sensor-fusion dead-reckoning engine, a heart-rate
 * analyzer, a metabolic ledger and a metronome. Lifecycle calls are serialized through a coroutine
 * mutex. Step-deduplication and batch-reconciliation fields are changed only inside blocks
 * synchronized on stepDedupLock. Starting rebuilds every engine and publishes a first telemetry
 * snapshot before background work begins. Pause and resume edit the current snapshot and persist
 * it for crash recovery. The lateinit collaborators must be assigned before any lifecycle call.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtSegmentKey
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WalkingEngineServiceImpl : IWalkingEngineService {

    companion object {
        @Volatile
        var isVoiceCoachingEnabled: Boolean = true
    }

    /**
     * Must be assigned before startIntervalWorkout, pauseWorkout or resumeWorkout, because all
     * three call it unconditionally.
     */
    internal lateinit var metronome: PcmHardwareClockMetronome
    /**
     * When null, no foreground service is started, but the rest of the session setup still runs.
     */
    internal var appContext: Context? = null

    // Thread safety concurrency coordination guards
    private val stateMutex = Mutex()
    
    /**
     * Replaced on every start with a freshly built instance, so nothing from the previous session
     * carries over.
     */
    internal lateinit var activePrescription: IwtPrescriptionConfig
    internal lateinit var stateMachine: JapaneseIntervalWalkingStateMachine
    internal lateinit var pdrEngine: SensorFusionPdrEngine
    private lateinit var heartRateAnalyzer: KarvonenHeartRateAnalyzer
    internal lateinit var metabolicLedger: SessionMetabolicIncrementLedger

    /**
     * When set, this profile is used for verification sessions instead of one resolved at start.
     */
    @Volatile
    private var explicitPhysiologyProfile: UserPhysiologyProfile? = null
    
    /**
     * Reset to zero at each session start, so sequence numbers restart for every session.
     */
    internal lateinit var ledgerEventSeqGenerator: AtomicLong
    
    internal lateinit var timeSliceSeqGenerator: AtomicLong

    /**
     * Cancelled and joined before a new session starts, so two tickers never run at once.
     */
    var tickerJob: Job? = null
    var externalStreamsJob: Job? = null

    // Lock guarding the step deduplication state below
    internal lateinit var stepDedupLock: Any
    
    /**
     * Serves as the step-time anchor for resume, which copies it into both segment markers.
     */
    @Volatile
    private var lastAcceptedHardwareStepMonotonicMs: Long = 0L
    
    @Volatile
    private var latestCadenceSpm: Int = 0
    
    @Volatile
    private var latestClosedLoopTargetSpm: Int = 0
    
    @Volatile
    private var lastObservedSegmentKey: IwtSegmentKey? = null

    /**
     * Starts from a configured constant. Pause uses it, clamped, when no measured heart-rate
     * reserve ratio is available.
     */
    @Volatile
    private var engineDualObserverHrrState: Double = IntegrationConstants.DUAL_OBSERVER_INITIAL_HRR
    
    private var lastBatchCoveredEndEventTimeMs: Long = 0L
    private var activeSegmentResumeEventTimeMs: Long = 0L
    private var singleStepsAcceptedSinceLastBatchSync: Int = 0
    private var unmatchedBatchPrecreditSteps: Int = 0
    private var acceptedStepsAtLastCounterSync: Int = 0
    /**
     * Pause and resume empty this queue and the single-step queue below, so unmatched pre-credits
     * never cross a pause.
     */
    private lateinit var pendingBatchPrecreditIntervals: ArrayDeque<BatchPrecreditIntervalRecord>
    private lateinit var unreconciledSingleStepSlices: ArrayDeque<UnreconciledSingleStepSlice>
    
    @Volatile
    private var totalAcceptedSessionSteps: Int = 0
    
    private var sessionStartTimeUtcMs: Long = 0L
    internal var activeSessionId: String? = null
    /**
     * Cleared at every session start. The copy-on-write list lets readers iterate while new points
     * are appended.
     */
    internal lateinit var recordedWgs84Trajectory: CopyOnWriteArrayList<FusedKinematicPoint>

    // Telemetry compositions StateFlow
    internal lateinit var _liveTelemetry: MutableStateFlow<LiveWorkoutTelemetry>

    /**
     * Holding stateMutex for the whole body keeps pause or resume from interleaving with
     * half-built session state.
     */
    override suspend fun startIntervalWorkout(prescription: IwtPrescriptionConfig) = stateMutex.withLock {
        // Both jobs are joined, not just cancelled, so the old loops have fully stopped before the
        // shared state below is reset.
        tickerJob?.cancelAndJoin()
        externalStreamsJob?.cancelAndJoin()
        
        syncUserPhysiologyProfileIfAvailable()
        refreshPersistedWeeklyFastWalkSeconds()
        
        // Every derived value below reads the sanitized copy, never the raw prescription.
        val sanitizedConfig = prescription.sanitized()
        activePrescription = sanitizedConfig
        activeSessionId = UUID.randomUUID().toString()
        sessionStartTimeUtcMs = System.currentTimeMillis()
        
        recordedWgs84Trajectory.clear()
        metabolicLedger.reset()
        ledgerEventSeqGenerator.set(0L)
        timeSliceSeqGenerator.set(0L)
        
        // The reset helper expects the step-dedup lock to be held, matching how the step fields
        // are guarded elsewhere.
        synchronized(stepDedupLock) {
            this.resetEngineTrackingStateLocked()
        }

        // Initialize engines with physiological profile
        val stateMachineInstance = JapaneseIntervalWalkingStateMachine(activePrescription)
        // The machine is started before it is published to the field, so no reader ever sees an
        // unstarted instance.
        stateMachineInstance.start()
        stateMachine = stateMachineInstance
        val physiologyProfile = resolveActivePhysiologyProfile()
        pdrEngine =
            SensorFusionPdrEngine(
                userMass = physiologyProfile.weightKg,
                userHeightCm = physiologyProfile.heightCm,
            )
        heartRateAnalyzer =
            KarvonenHeartRateAnalyzer(
                physiologyProfile = physiologyProfile,
            )

        // This is true only with no warm-up and either an enabled fast start with a positive fast
        // duration, or no slow duration at all. For example, warm-up 0, startWithFastPhase false
        // and slow 0 gives a fast start.
        val startsWithFastPhase = sanitizedConfig.warmUpDurationSec <= 0 &&
            ((sanitizedConfig.startWithFastPhase && sanitizedConfig.fastDurationSec > 0) ||
                sanitizedConfig.slowDurationSec <= 0)
            
        val initialPhase = if (startsWithFastPhase) IwtPhaseType.FAST_WALK else IwtPhaseType.SLOW_WALK
        val initialStageType = when {
            // The warm-up check comes first, so any positive warm-up wins over both interval
            // stages.
            sanitizedConfig.warmUpDurationSec > 0 -> IwtSegmentStageType.WARM_UP
            startsWithFastPhase -> IwtSegmentStageType.FAST_INTERVAL
            else -> IwtSegmentStageType.SLOW_RECOVERY
        }
        val initialTotalSec = when {
            sanitizedConfig.warmUpDurationSec > 0 -> sanitizedConfig.warmUpDurationSec
            startsWithFastPhase -> sanitizedConfig.fastDurationSec
            else -> sanitizedConfig.slowDurationSec
        }
        val initialTarget = when {
            // startsWithFastPhase is always false when a warm-up exists, so this branch always
            // yields the slow target.
            sanitizedConfig.warmUpDurationSec > 0 -> if (startsWithFastPhase) sanitizedConfig.fastTargetSpm else sanitizedConfig.slowTargetSpm
            startsWithFastPhase -> sanitizedConfig.fastTargetSpm
            else -> sanitizedConfig.slowTargetSpm
        }
        
        // Seeds the closed-loop target before the metronome starts, so both begin at the same
        // cadence.
        latestClosedLoopTargetSpm = initialTarget
        
        val initialSnapshot = IwtWorkoutSnapshot(
            isActive = true,
            isPaused = false,
            totalElapsedSec = 0,
            totalRemainingSec = sanitizedConfig.totalDurationSec,
            currentSet = 1,
            totalSets = sanitizedConfig.totalSets,
            currentPhase = initialPhase,
            currentStageType = initialStageType,
            currentNodeNumber = 1,
            currentPhaseElapsedSec = 0,
            currentPhaseTotalSec = initialTotalSec,
            currentCadenceTargetSpm = initialTarget,
            pendingTransitionAlert = null,
            0
        )
        // Keeps the stored segment key consistent with the snapshot about to be published.
        lastObservedSegmentKey = initialSnapshot.segmentKey
        
        // Publish the starting baseline state, keeping the last known heart rate
        updateLiveTelemetry(initialSnapshot, null, _liveTelemetry.value.latestHeartRate)

        // Initialize Hardware Clock Metronome Audio Loop
        metronome.isSafetyMuted = false
        // Applies the background-metronome gain for external music before playback starts.
        metronome.duckingMultiplier = AudioPriorityLevel.P3_BACKGROUND_METRONOME.duckExternalMusicGain
        metronome.start(initialTargetCadenceSpm = initialTarget)

        // Haptic cue for the initial phase
        metronome.triggerPhaseTransitionHaptic(enterFastRunPhase = initialPhase == IwtPhaseType.FAST_WALK)
        
        // The haptic cue always fires, but the spoken cue depends on the shared voice-coaching
        // flag.
        if (isVoiceCoachingEnabled) {
            val initialCue = if (initialPhase == IwtPhaseType.FAST_WALK) PostureCueTrigger.PHASE_SWITCH_TO_FAST else PostureCueTrigger.PHASE_SWITCH_TO_SLOW
            dispatchAudioPriorityAndDucking(AudioPriorityLevel.P1_PHASE_TRANSITION, initialCue)
        }

        // Start the workout foreground service
        appContext?.let { ctx ->
            WorkoutForegroundService.startService(ctx, activeSessionId)
        }

        // Bind telemetry streams and mount the 1000ms reactive ticker loop.
        subscribeExternalTelemetryStreams()
        // Runs last, after stream subscriptions, so the ticker only sees fully initialized engines
        // and telemetry.
        startOneSecondEngineLoop()
    }

    /**
     * Sets up the same session state as startIntervalWorkout without the mutex, job cancellation,
     * metronome, cues, foreground service, streams or ticker. The supplied profile is used
     * directly.
     */
    fun initializeActiveSessionForVerification(
        prescription: IwtPrescriptionConfig = IwtPrescriptionConfig(),
        profile: UserPhysiologyProfile = UserPhysiologyProfile(),
        fixedSessionId: String = "TEST_SESSION_" + UUID.randomUUID(),
    ) {
        // Stored so later profile resolution sees the verification profile.
        explicitPhysiologyProfile = profile
        val sanitizedConfig = prescription.sanitized()
        activePrescription = sanitizedConfig
        activeSessionId = fixedSessionId
        // Fixed start timestamp for verification sessions
        sessionStartTimeUtcMs = 1_700_000_000_000L

        recordedWgs84Trajectory.clear()
        metabolicLedger.reset()
        ledgerEventSeqGenerator.set(0L)
        timeSliceSeqGenerator.set(0L)

        synchronized(stepDedupLock) {
            this.resetEngineTrackingStateLocked()
        }

        val stateMachineInstance = JapaneseIntervalWalkingStateMachine(sanitizedConfig)
        stateMachineInstance.start()
        stateMachine = stateMachineInstance
        pdrEngine =
            SensorFusionPdrEngine(
                userMass = profile.weightKg,
                userHeightCm = profile.heightCm,
            )
        heartRateAnalyzer =
            KarvonenHeartRateAnalyzer(
                physiologyProfile = profile,
            )

        val startsWithFastPhase = sanitizedConfig.warmUpDurationSec <= 0 &&
            ((sanitizedConfig.startWithFastPhase && sanitizedConfig.fastDurationSec > 0) ||
                sanitizedConfig.slowDurationSec <= 0)

        val initialPhase = if (startsWithFastPhase) IwtPhaseType.FAST_WALK else IwtPhaseType.SLOW_WALK
        val initialStageType = when {
            sanitizedConfig.warmUpDurationSec > 0 -> IwtSegmentStageType.WARM_UP
            startsWithFastPhase -> IwtSegmentStageType.FAST_INTERVAL
            else -> IwtSegmentStageType.SLOW_RECOVERY
        }
        val initialTotalSec = when {
            sanitizedConfig.warmUpDurationSec > 0 -> sanitizedConfig.warmUpDurationSec
            startsWithFastPhase -> sanitizedConfig.fastDurationSec
            else -> sanitizedConfig.slowDurationSec
        }
        // Unlike startIntervalWorkout, the target here comes only from startsWithFastPhase, so a
        // warm-up also gets the slow target.
        val initialTarget = if (startsWithFastPhase) sanitizedConfig.fastTargetSpm else sanitizedConfig.slowTargetSpm

        latestClosedLoopTargetSpm = initialTarget

        val initialSnapshot = IwtWorkoutSnapshot(
            isActive = true,
            isPaused = false,
            totalElapsedSec = 0,
            totalRemainingSec = sanitizedConfig.totalDurationSec,
            currentSet = 1,
            totalSets = sanitizedConfig.totalSets,
            currentPhase = initialPhase,
            currentStageType = initialStageType,
            currentNodeNumber = 1,
            currentPhaseElapsedSec = 0,
            currentPhaseTotalSec = initialTotalSec,
            currentCadenceTargetSpm = initialTarget,
            pendingTransitionAlert = null,
            0
        )
        lastObservedSegmentKey = initialSnapshot.segmentKey
        // Heart rate is published as null rather than carried over from earlier telemetry.
        updateLiveTelemetry(initialSnapshot, null, null)
    }

    /**
     * Halts the state machine and cadence output, discards step reconciliation, flushes pending
     * energy, then publishes and persists a paused snapshot.
     */
    override suspend fun pauseWorkout() = stateMutex.withLock {
        stateMachine.pause()
        pdrEngine.notifyPauseStateChanged(isPaused = true)
        latestCadenceSpm = 0
        // A zero target stops the metronome from pacing while paused, matching the zero cadence
        // target in the published snapshot.
        metronome.updateTargetSpm(0)
        
        // Discard pending step reconciliation state
        synchronized(stepDedupLock) {
            // Waits for active operations while the lock is held, so none of them writes into the
            // queues after they are cleared.
            this.waitForInFlightActiveOperationsLocked()
            singleStepsAcceptedSinceLastBatchSync = 0
            unmatchedBatchPrecreditSteps = 0
            pendingBatchPrecreditIntervals.clear()
            unreconciledSingleStepSlices.clear()
        }
        // Flush pending kinematic energy using the latest HRR, or the clamped observer estimate
        val cachedHr = _liveTelemetry.value.latestHeartRate?.hrrIntensityRatio ?:
            engineDualObserverHrrState.coerceIn(0.3, 0.92)
        flushPendingSliceKinematicEnergyToLedgerLocked(cachedHr)
        
        val currentTel = _liveTelemetry.value
        // Only the paused flag and cadence target change. Elapsed times and phase are kept from
        // the last published snapshot.
        val pausedSnapshot = currentTel.iwtSnapshot.copy(isPaused = true, currentCadenceTargetSpm = 0)
        updateLiveTelemetry(pausedSnapshot, currentTel.latestKinematics, currentTel.latestHeartRate)
        persistCrashRecoverySnapshot(pausedSnapshot, currentTel.latestKinematics)
    }

    /**
     * Restarts step accounting from the current totals, then restores the phase cadence target and
     * publishes and persists the resumed snapshot.
     */
    override suspend fun resumeWorkout() = stateMutex.withLock {
        stateMachine.resume()
        pdrEngine.notifyPauseStateChanged(isPaused = false)
        synchronized(stepDedupLock) {
            // Both markers move to the last accepted step time, so step intervals before the pause
            // are not counted against the resumed segment.
            activeSegmentResumeEventTimeMs = lastAcceptedHardwareStepMonotonicMs
            lastBatchCoveredEndEventTimeMs = lastAcceptedHardwareStepMonotonicMs
            // Rebasing the counter baseline keeps steps taken before the pause out of the next
            // counter sync.
            acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
            singleStepsAcceptedSinceLastBatchSync = 0
            unmatchedBatchPrecreditSteps = 0
            pendingBatchPrecreditIntervals.clear()
            unreconciledSingleStepSlices.clear()
        }

        val currentTel = _liveTelemetry.value
        // Phases other than fast or slow resume with a zero target, which keeps the metronome
        // silent.
        val targetCadence = when (currentTel.iwtSnapshot.currentPhase) {
            IwtPhaseType.FAST_WALK -> activePrescription.fastTargetSpm
            IwtPhaseType.SLOW_WALK -> activePrescription.slowTargetSpm
            else -> 0
        }
        latestClosedLoopTargetSpm = targetCadence
        metronome.updateTargetSpm(targetCadence)

        // The cadence target comes from the prescription, not from the paused snapshot, which held
        // zero.
        val resumedSnapshot = currentTel.iwtSnapshot.copy(isPaused = false, currentCadenceTargetSpm = targetCadence)
        updateLiveTelemetry(resumedSnapshot, currentTel.latestKinematics, currentTel.latestHeartRate)
        persistCrashRecoverySnapshot(resumedSnapshot, currentTel.latestKinematics)
    }

}
