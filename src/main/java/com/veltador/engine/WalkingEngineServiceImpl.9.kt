/*
 * Keeps one mutable interval-walking prescription and the state machine, PCM metronome, snapshot
 * store and live telemetry flow built from it, all in step. Cadence nudges and prescription swaps
 * each update the prescription, sync the state machine, retune the metronome only while a session
 * runs unpaused and not stopping, then republish a copied telemetry snapshot. Voice-coaching
 * changes cancel pending ducking work and restore metronome volume unless a safety hold is active.
 * A private estimator turns cadence, stride and slope into an instant heart-rate-reserve ratio and
 * advances a stored dual-observer state.
 */
package com.veltador.engine

import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StructuredVideoPrescription
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 行走引擎服务实现：管理间歇步行训练处方、硬件时钟节拍器、语音教练状态与实时运动遥测。
 */
class WalkingEngineServiceImpl : IWalkingEngineService {

    /**
     * Lives in the companion, so the voice-coaching flag is shared by every instance of this
     * engine.
     */
    companion object {
        @Volatile
        private var isVoiceCoachingEnabled: Boolean = true
    }

    private val metronome = PcmHardwareClockMetronome()
    private val snapshotStore = MmkvWorkoutSnapshotStore()
    private val _liveTelemetry = MutableStateFlow(LiveWorkoutTelemetry())

    @Volatile
    private var latestRawLatWgs84: Double? = null
    @Volatile
    private var latestRawLngWgs84: Double? = null
    @Volatile
    private var latestGpsAccuracyMeters: Float? = null
    @Volatile
    private var latestHeadingDegrees: Double = 0.0
    @Volatile
    private var latestBarometerAltitudeMeters: Double? = null
    @Volatile
    private var latestSlopeGradientRatio: Double = 0.0

    /**
     * Zero means no SOS alert is holding metronome volume down, and only then may voice-mode
     * changes restore full volume.
     */
    @Volatile
    private var activeSafetySosGeneration: Long = 0L

    @Volatile
    private var isStoppingSession: Boolean = false

    private var duckingRestoreJob: Job? = null

    /**
     * Bumped on every voice-coaching mode change, together with cancelling duckingRestoreJob.
     */
    private val duckingGenerationCounter = AtomicLong()

    /**
     * 设置节拍器静音，并将该偏好写入快照存储。
     */
    override fun setMetronomeMuted(muted: Boolean) {
        metronome.setMuted(muted)
        snapshotStore.putBoolean("pref_metronome_muted", muted)
    }

    /**
     * 开启或关闭节拍器的触觉震动。
     */
    fun setMetronomeHapticEnabled(enabled: Boolean) {
        metronome.setHapticEnabled(enabled)
    }

    fun setVoiceCoachingMode(enabled: Boolean) {
        isVoiceCoachingEnabled = enabled
        duckingRestoreJob?.cancel()
        duckingGenerationCounter.incrementAndGet()
        // Wrapped in runCatching so a failed service lookup or voice cancel never blocks the
        // volume restore below.
        runCatching {
            VeltaDorRouter.getService(IMediaVoiceService::class).cancelAllVoiceAndResetState()
        }
        // Restore full metronome volume unless an SOS alert or safety mute is holding it down
        if (activeSafetySosGeneration == 0L && !metronome.isSafetyMuted) {
            metronome.setDuckingMultiplier(1.0f)
        }
    }

    /**
     * Haptics are switched on before firing, so the confirmation fires even if the user turned
     * haptics off, and they stay on afterwards.
     */
    fun triggerImmediateHapticConfirmation() {
        metronome.setHapticEnabled(true)
        metronome.triggerPhaseTransitionHaptic(true)
    }

    private var activePrescription: IwtPrescriptionConfig = IwtPrescriptionConfig()

    private var stateMachine = JapaneseIntervalWalkingStateMachine(activePrescription)
    
    @Volatile
    private var latestCadenceSpm: Int = 0

    @Volatile
    private var engineDualObserverHrrState: Double = 0.0
    @Volatile
    private var lastObserverUpdateElapsedMs: Long = 0L

    /**
     * 最近一次测得的加速度峰峰值 (m/s²)。
     */
    @Volatile
    private var latestAccelPeakToPeakMps2: Double = 0.0

    /**
     * 当前阶段最近一次设定的目标步频 (SPM)。
     */
    @Volatile
    private var latestClosedLoopTargetSpm: Int = 0

    /**
     * The delta is added to the prescription's stored target for the current phase, not to live
     * cadence; e.g. slow target 100 with +50 gives 150, clamped to 145, and fast 170 with +10
     * gives 175. Returns the clamped value.
     */
    override fun adjustCurrentPhaseSpm(deltaSpm: Int): Int {
        val currentSnapshot = _liveTelemetry.value.iwtSnapshot
        val isSlowPhase = currentSnapshot.currentPhase == IwtPhaseType.SLOW_WALK

        // Slow and fast phases each have their own allowed cadence range
        val clampedSpm = if (isSlowPhase) {
            (activePrescription.slowTargetSpm + deltaSpm).coerceIn(70, 145)
        } else {
            (activePrescription.fastTargetSpm + deltaSpm).coerceIn(100, 175)
        }

        val updatedPrescription = if (isSlowPhase) {
            activePrescription.copy(slowTargetSpm = clampedSpm)
        } else {
            activePrescription.copy(fastTargetSpm = clampedSpm)
        }

        activePrescription = updatedPrescription
        latestClosedLoopTargetSpm = clampedSpm
        // The state machine keeps its own copy of the config, so it must receive every change to
        // activePrescription.
        stateMachine.updatePrescriptionConfigInPlace(activePrescription)

        // Only retune the metronome while a session is actively running
        if (!currentSnapshot.isPaused && currentSnapshot.isRunning && !isStoppingSession) {
            metronome.updateTargetSpm(clampedSpm)
        }

        val refinedSnapshot = currentSnapshot.copy(
            baseTargetSpm = clampedSpm
        )
        // Kinematics and heart rate are republished unchanged; only the base target cadence
        // changes.
        updateLiveTelemetry(refinedSnapshot, _liveTelemetry.value.latestKinematics, _liveTelemetry.value.latestHeartRate)

        return clampedSpm
    }

    /**
     * 获取当前生效的训练处方 (Workout Prescription)。
     */
    fun getActivePrescription(): IwtPrescriptionConfig {
        return activePrescription
    }

    /**
     * Checks run in order: a running workout is refused without explicit permission, then anything
     * but a curated template with the verified status is refused, then the config is sanitized and
     * validated. A validation exception becomes Result.failure through runCatching, and the
     * prescription is applied only on success.
     */
    fun applyVerifiedVideoPrescription(
        rx: StructuredVideoPrescription,
        allowDuringActiveWorkout: Boolean = false
    ): Result<IwtPrescriptionConfig> {
        if (_liveTelemetry.value.iwtSnapshot.isRunning && !allowDuringActiveWorkout) {
            return Result.failure(
                IllegalStateException("Cannot switch video prescription while workout is actively running without explicit confirmation.")
            )
        }
        if (!rx.isCuratedTemplate ||
            rx.verificationStatus != "VERIFIED_CURATED_TEMPLATE"
        ) {
            return Result.failure(
                IllegalArgumentException("Untrusted video prescription status: ${rx.verificationStatus}")
            )
        }

        return runCatching {
            rx.prescriptionConfig.sanitized().validateOrThrow().also { verifiedConfig ->
                updatePrescriptionInPlace(verifiedConfig)
            }
        }
    }

    /**
     * 动态热插拔更换当前用户的个性化训练处方 (In-Place Hot Swapping)
     */
    override fun updatePrescriptionInPlace(prescription: IwtPrescriptionConfig) {
        // Every stored prescription passes through sanitized(), including ones already sanitized
        // by applyVerifiedVideoPrescription.
        val sanitized = prescription.sanitized()
        this.activePrescription = sanitized
        stateMachine.updatePrescriptionConfigInPlace(sanitized)

        val currentSnapshot = _liveTelemetry.value.iwtSnapshot
        // Any phase other than SLOW_WALK takes the fast target.
        val newTargetSpm = if (currentSnapshot.currentPhase == IwtPhaseType.SLOW_WALK) {
            sanitized.slowTargetSpm
        } else {
            sanitized.fastTargetSpm
        }

        latestClosedLoopTargetSpm = newTargetSpm
        // The metronome is only retuned while running, not paused and not stopping
        if (!currentSnapshot.isPaused && currentSnapshot.isRunning && !isStoppingSession) {
            metronome.updateTargetSpm(newTargetSpm)
        }

        // Clamped at zero when elapsed time already exceeds the new total; e.g. 1800 s total after
        // 2000 s elapsed leaves 0.
        val updatedRemainingTotal = kotlin.math.max(0, sanitized.totalDurationSec - currentSnapshot.elapsedTotalSec)
        // baseTargetSpm is published as 0 while stopped or paused, even though
        // latestClosedLoopTargetSpm keeps the new target.
        val updatedSnapshot = currentSnapshot.copy(
            remainingTotalSec = updatedRemainingTotal,
            totalSets = sanitized.totalSets,
            baseTargetSpm = if (currentSnapshot.isRunning && !currentSnapshot.isPaused) newTargetSpm else 0
        )

        // Carry the new baseline stride into the latest kinematics point, if any
        val currentKinematics = _liveTelemetry.value.latestKinematics
        // When no kinematics point exists yet, it stays null.
        val updatedKinematics = currentKinematics?.copy(
            baseTargetStrideM = sanitized.baselineStrideMeters
        )

        updateLiveTelemetry(updatedSnapshot, updatedKinematics, _liveTelemetry.value.latestHeartRate)
    }

    /**
     * 设置节拍器的闪避增益系数。
     */
    fun setMetronomeDuckingGain(duckingMultiplier: Float) {
        metronome.setDuckingMultiplier(duckingMultiplier)
    }

    /**
     * Estimates the oxygen cost of walking from cadence, stride and slope, maps it to an instant
     * HRR ratio against an age- and sex-based ceiling, and advances the Karvonen dual observer.
     */
    private fun updateEngineDualObserverState(
        nowElapsedMs: Long,
        cadenceSpm: Int,
        dynamicStrideMeters: Double,
        isSlowPhase: Boolean,
        isTrainingActive: Boolean
    ): Double {
        // Strides of 0.25 m or less are treated as unreliable and replaced by the prescribed baseline
        val strideMeters = dynamicStrideMeters.takeIf { it > 0.25 } ?: activePrescription.baselineStrideMeters
        // Cadence below 60 spm counts as standing, giving zero speed and the resting ratio below.
        val isWalking = isTrainingActive && cadenceSpm >= 60
        // Cadence times stride gives metres per minute; e.g. 110 spm with a 0.7 m stride yields 77
        // m/min.
        val speedMetersPerMin = (if (isWalking) cadenceSpm * strideMeters / 60.0 else 0.0) * 60.0
        // Downhill grades are clamped but add no cost, since only positive slope enters the
        // formula.
        val slope = latestSlopeGradientRatio.coerceIn(-0.15, 0.25)

        // Walking cost of 0.1 per m/min plus 1.8 for uphill grade, on top of a resting cost of 3.5
        val oxygenCost = (0.1 * speedMetersPerMin + (if (slope > 0.0) speedMetersPerMin * 1.8 * slope else 0.0)) *
            (if (cadenceSpm >= 115) 1.28 else 1.05) + 3.5

        val profile = resolveActivePhysiologyProfile()
        // Ceiling falls by 0.18 per year above 35 only; e.g. a 45-year-old male gets 43.5 − 1.8 =
        // 41.7, kept within 24 to 56.
        val oxygenCeiling = ((if (profile.isMale) 43.5 else 37.5) -
            (profile.age - 35).coerceAtLeast(0) * 0.18).coerceIn(24.0, 56.0)

        // Net cost over net ceiling, denominator at least 15; e.g. 15.36 / 38.2 ≈ 0.40, bounded to
        // 0.18–0.96. Not walking always yields 0.18.
        val instantHrr = if (isWalking) {
            ((oxygenCost - 3.5) / (oxygenCeiling - 3.5).coerceAtLeast(15.0)).coerceIn(0.18, 0.96)
        } else {
            0.18
        }

        // Feeds back the stored state and last update time, and passes the inverse of
        // isTrainingActive as the final flag.
        val (hrrState, updatedAtMs) = KarvonenHeartRateAnalyzer.stepSampleRateInvariantDualObserver(
            engineDualObserverHrrState,
            instantHrr,
            nowElapsedMs,
            lastObserverUpdateElapsedMs,
            isSlowPhase,
            !isTrainingActive
        )

        // Both fields must be saved together, since the next call measures elapsed time from
        // lastObserverUpdateElapsedMs.
        engineDualObserverHrrState = hrrState
        lastObserverUpdateElapsedMs = updatedAtMs
        return hrrState
    }
}
