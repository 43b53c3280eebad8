/*
 * Runs the audio, telemetry and crash-recovery side of a walking session. Audio dispatch decides
 * between an SOS mute, voice-cue ducking and the plain metronome. Two generation counters make
 * sure that delayed restore coroutines on engineScope act only if no newer dispatch has replaced
 * them. Session counters, the heart-rate analyzer and the metabolic ledger are shared state, read
 * by both the live telemetry flow and the crash-recovery bundle. The physiology profile is taken
 * from an explicit override first, then the routed user service, then defaults.
 */
package com.veltador.engine

import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IUserService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.CrashRecoveryBundle
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import com.veltador.core.storage.WorkoutDao
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * engineScope uses SupervisorJob, so one failed child coroutine does not cancel the restore jobs
 * or stream collectors launched beside it.
 */
class WalkingEngineServiceImpl(
    private val snapshotStore: MmkvWorkoutSnapshotStore = MmkvWorkoutSnapshotStore(),
    private val workoutDao: WorkoutDao? = null,
    private val metronome: PcmHardwareClockMetronome = PcmHardwareClockMetronome(),
    private val engineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob()),
    private var activePrescription: IwtPrescriptionConfig = IwtPrescriptionConfig(),
    private var pdrEngine: SensorFusionPdrEngine = SensorFusionPdrEngine()
) : IWalkingEngineService {

    companion object {
        /**
         * This flag lives in the companion object, so every instance of the service shares the
         * same voice-coaching switch.
         */
        @Volatile
        private var isVoiceCoachingEnabled: Boolean = true
    }

    /**
     * Each update replaces the whole value, so collectors never see a partly updated telemetry
     * object.
     */
    private val _liveTelemetry = MutableStateFlow(LiveWorkoutTelemetry())

    private var activeSessionId: String? = null
    private var sessionStartTimeUtcMs: Long = 0L
    private var heartRateAnalyzer: KarvonenHeartRateAnalyzer = KarvonenHeartRateAnalyzer()
    private val metabolicLedger = SessionMetabolicIncrementLedger()
    private var externalStreamsJob: Job? = null
    private var safetySosRestoreJob: Job? = null
    private var duckingRestoreJob: Job? = null

    /**
     * Each dispatch that should cancel earlier pending restores bumps these counters. A restore
     * coroutine keeps the value it had at launch and compares it after its delay.
     */
    private val duckingGenerationCounter = AtomicLong()
    private val safetySosGenerationCounter = AtomicLong()

    /**
     * Zero means no SOS mute is active. Any other value is the generation of the SOS dispatch that
     * owns the mute, and both ducking paths check it so they never raise the volume during an SOS.
     */
    @Volatile
    private var activeSafetySosGeneration: Long = 0L

    @Volatile
    private var explicitPhysiologyProfile: UserPhysiologyProfile? = null

    /**
     * Holds the fast-walk seconds already stored since the start of the current week, not counting
     * the live session.
     */
    @Volatile
    private var persistedWeeklyFastWalkSeconds: Int = 0

    @Volatile
    private var totalAcceptedSessionSteps: Int = 0

    @Volatile
    private var lastAcceptedStepDelta: Int = 0

    @Volatile
    private var engineDualObserverHrrState: Double = 0.0

    @Volatile
    private var latestClosedLoopTargetSpm: Int = 0

    @Volatile
    private var latestClosedLoopDeltaSpm: Int = 0

    fun dispatchAudioPriorityAndDucking(
        priority: AudioPriorityLevel,
        cue: PostureCueTrigger,
        customSosRestoreDelayMs: Long,
        customVoiceRestoreDelayMs: Long
    ) {
        when (priority) {
            AudioPriorityLevel.P0_LIFE_SAFETY_SOS -> {
                // Both pending restores are cancelled and the ducking generation is bumped. This
                // stops an earlier SOS timer or voice-cue timer from unmuting or raising the
                // volume during this SOS.
                safetySosRestoreJob?.cancel()
                duckingRestoreJob?.cancel()
                val sosGeneration = safetySosGenerationCounter.incrementAndGet()
                activeSafetySosGeneration = sosGeneration
                // Invalidate any pending ducking restore.
                duckingGenerationCounter.incrementAndGet()
                metronome.isSafetyMuted = true
                metronome.setDuckingMultiplier(0.0f)
                metronome.triggerSosSafetyHapticWaveform()
                safetySosRestoreJob = engineScope.launch {
                    delay(customSosRestoreDelayMs)
                    // Only the latest SOS dispatch may lift the safety mute.
                    if (activeSafetySosGeneration == sosGeneration) {
                        activeSafetySosGeneration = 0L
                        metronome.isSafetyMuted = false
                        metronome.setDuckingMultiplier(1.0f)
                    }
                }
            }
            // A new generation is taken before the voice-coaching check, so a restore scheduled by
            // an earlier cue is cancelled even when this call launches none.
            AudioPriorityLevel.P1_PHASE_TRANSITION, AudioPriorityLevel.P2_POSTURE_CORRECTION -> {
                duckingRestoreJob?.cancel()
                val duckingGeneration = duckingGenerationCounter.incrementAndGet()
                if (!isVoiceCoachingEnabled) {
                    // No voice cue will play, so the metronome keeps full volume unless an SOS mute is active.
                    if (!metronome.isSafetyMuted && activeSafetySosGeneration == 0L) {
                        metronome.setDuckingMultiplier(1.0f)
                    }
                    return
                }
                // Phase transitions duck deeper than posture corrections: P1 drops the metronome
                // to 25% and P2 to 35%.
                val duckingMultiplier = if (priority == AudioPriorityLevel.P1_PHASE_TRANSITION) 0.25f else 0.35f
                if (!metronome.isSafetyMuted && activeSafetySosGeneration == 0L) {
                    metronome.setDuckingMultiplier(duckingMultiplier)
                }
                duckingRestoreJob = engineScope.launch {
                    delay(customVoiceRestoreDelayMs)
                    // Only the latest ducking dispatch may restore the volume.
                    if (duckingGenerationCounter.get() == duckingGeneration &&
                        !metronome.isSafetyMuted && activeSafetySosGeneration == 0L
                    ) {
                        metronome.setDuckingMultiplier(1.0f)
                    }
                }
            }
            // Example: an SOS with generation 3 is pending when P3 arrives. The counter moves to 4
            // and the active generation to 0, so if the generation-3 job has already passed its
            // delay, its check fails and it leaves the volume alone.
            AudioPriorityLevel.P3_BACKGROUND_METRONOME -> {
                safetySosRestoreJob?.cancel()
                duckingRestoreJob?.cancel()
                // Invalidate pending restores and return to the plain metronome.
                safetySosGenerationCounter.incrementAndGet()
                duckingGenerationCounter.incrementAndGet()
                activeSafetySosGeneration = 0L
                metronome.isSafetyMuted = false
                metronome.setDuckingMultiplier(1.0f)
            }
        }
    }

    /**
     * Any earlier collector job is cancelled first, so a repeat call does not leave duplicate
     * collectors. Cancelling externalStreamsJob stops both child collectors together.
     */
    private fun subscribeExternalTelemetryStreams() {
        externalStreamsJob?.cancel()
        externalStreamsJob = engineScope.launch {
            launch { collectExternalStreamOne() }
            launch { collectExternalStreamTwo() }
        }
    }

    private fun updateLiveTelemetry(
        snapshot: IwtWorkoutSnapshot,
        kinematics: FusedKinematicPoint,
        heartRate: HeartRateEvaluation
    ) {
        // Integer division truncates the total: 1500 stored seconds plus 150 live seconds make
        // 1650, which is reported as 27 minutes.
        val weeklyFastWalkMinutes = (persistedWeeklyFastWalkSeconds + snapshot.effectiveFastWalkSeconds) / 60
        _liveTelemetry.value = LiveWorkoutTelemetry(
            activeSessionId,
            snapshot,
            kinematics,
            heartRate,
            weeklyFastWalkMinutes,
            60,
            metabolicLedger.currentSnapshot(),
            totalAcceptedSessionSteps,
            lastAcceptedStepDelta,
            engineDualObserverHrrState,
            latestClosedLoopTargetSpm,
            latestClosedLoopDeltaSpm
        )
    }

    /**
     * Collects the session identity, prescription, snapshot, ledger totals, step count and PDR
     * engine state, stamps them with the wall-clock capture time, and commits them to the snapshot
     * store.
     */
    private fun persistCrashRecoverySnapshot(snapshot: IwtWorkoutSnapshot, kinematics: FusedKinematicPoint) {
        val bundle = CrashRecoveryBundle(
            activeSessionId,
            sessionStartTimeUtcMs,
            activePrescription,
            snapshot,
            kinematics,
            System.currentTimeMillis(),
            metabolicLedger.currentSnapshot(),
            2,
            totalAcceptedSessionSteps,
            pdrEngine.exportRecoveryState()
        )
        snapshotStore.commitLiveSnapshot(bundle)
    }

    /**
     * Until this runs, persistedWeeklyFastWalkSeconds stays 0 and the weekly minutes count only
     * the live session.
     */
    private suspend fun refreshPersistedWeeklyFastWalkSeconds() {
        // The week starts at local midnight of the most recent Monday (today, if today is Monday)
        // in the device zone. If that calculation throws, the start falls back to exactly seven
        // days before now.
        val mondayStartUtcMs = runCatching {
            val zone = ZoneId.systemDefault()
            val now = Instant.now()
            now.atZone(zone)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .toLocalDate()
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L))
        // A null DAO or a failing query both give 0.
        persistedWeeklyFastWalkSeconds = runCatching {
            workoutDao?.getTotalEffectiveFastWalkSecondsSince(mondayStartUtcMs) ?: 0
        }.getOrDefault(0)
    }

    /**
     * Stores the override so later profile lookups prefer it, and pushes it into the current
     * analyzer straight away.
     */
    fun updatePhysiologyProfileInPlace(profile: UserPhysiologyProfile) {
        explicitPhysiologyProfile = profile
        heartRateAnalyzer.updateProfile(profile)
    }

    /**
     * Checks the explicit override first, then the profile on the routed IUserService's current
     * session, then a default profile. A router lookup that throws is treated as no service being
     * registered.
     */
    private fun resolveActivePhysiologyProfile(): UserPhysiologyProfile {
        explicitPhysiologyProfile?.let { return it }

        val registeredUserService = runCatching {
            VeltaDorRouter.getService(IUserService::class)
        }.getOrNull()
        registeredUserService?.currentSession?.value?.physiologyProfile?.let { return it }

        return UserPhysiologyProfile()
    }

    /**
     * Applies whichever profile currently wins the lookup order to the heart-rate analyzer.
     */
    private fun syncUserPhysiologyProfileIfAvailable() {
        val profile = resolveActivePhysiologyProfile()
        heartRateAnalyzer.updateProfile(profile)
    }
}
