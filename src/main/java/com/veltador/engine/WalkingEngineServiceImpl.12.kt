/*
 * Drives a live interval-walking workout by running one authoritative engine tick per second on a
 * background coroutine. Each tick does the following in order: zero stale cadence, fuse the latest
 * sensor values into a kinematic point, judge whether the heart-rate reading is usable, and
 * advance the interval state machine. Without usable heart rate, it may also retune the phase's
 * target cadence. It then integrates metabolic energy, drives metronome and audio cues, and
 * publishes telemetry. Sensor fields are written from elsewhere and read as volatile snapshots.
 * Two locks separate the run-state gate and energy draining from the fusion, ledger and output
 * pipeline.
 */
package com.veltador.engine

import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtSegmentKey
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds every mutable piece of session state. The ticker coroutine reads it on a
 * Default-dispatcher thread while other callers write sensor fields, which is why most of the
 * fields are volatile.
 */
class WalkingEngineServiceImpl : IWalkingEngineService {

    /**
     * The raw GPS fix is read once per tick. A null coordinate is passed through to the fusion
     * engine unchanged.
     */
    @Volatile var latestRawLatWgs84: Double? = null
    @Volatile var latestRawLngWgs84: Double? = null
    val metronome = PcmHardwareClockMetronome()
    /**
     * Ticks launched here run off the caller's thread, so each field a tick reads can be rewritten
     * between two reads within the same tick.
     */
    private val engineScope = CoroutineScope(Dispatchers.Default)
    var activePrescription: IwtPrescriptionConfig = IwtPrescriptionConfig()
    var stateMachine: JapaneseIntervalWalkingStateMachine = JapaneseIntervalWalkingStateMachine()
    var pdrEngine: SensorFusionPdrEngine = SensorFusionPdrEngine()
    val metabolicLedger = SessionMetabolicIncrementLedger()
    /**
     * Increments once per ledger integration, so the first tick sequence number sent is 1.
     */
    val timeSliceSeqGenerator = AtomicLong(0L)
    /**
     * Guards the running/paused/stopping gate together with the in-flight counter, and the
     * draining of pending kinetic energy.
     */
    val stepDedupLock = Any()
    /**
     * Serialises access to the fusion engine, and then to ledger integration and every output step
     * of a tick.
     */
    private val activePipelineLock = Any()
    /** 进行中的活跃操作计数，在 [stepDedupLock] 内递增 */
    private var inFlightActiveOps: Int = 0
    /**
     * Checked inside the gate of each tick and by the loop, so raising it blocks any new tick from
     * starting.
     */
    @Volatile private var isStoppingSession: Boolean = false
    /** 最近一次活跃步的墙钟时刻（毫秒），超过 5.5 秒无步则步频归零 */
    @Volatile private var lastActiveStepEpochMs: Long = 0L
    @Volatile private var latestCadenceSpm: Int = 0
    /** GPS 精度品质（米） */
    @Volatile private var latestGpsAccuracyMeters: Float? = null
    /** 末梢传感器原始海拔 (米) */
    @Volatile var latestBarometerAltitudeMeters: Double? = null
    /** 实时斜坡物理比值 */
    @Volatile private var latestSlopeGradientRatio: Double = 0.0
    /** 陀螺仪/罗盘融合航向角 (度) */
    @Volatile private var latestHeadingDegrees: Double = 0.0
    /** 加速度计峰峰值 (m/s²) */
    @Volatile private var latestAccelPeakToPeakMps2: Double = 0.0
    /** 最近一拍心率样本的墙钟时间戳（毫秒），用于 12 秒有效期判定 */
    @Volatile var lastHrSampleEpochMs: Long = 0L
    /** 无心率 BLE 时闭环步频：上次观测分段键与步频调整时刻（elapsedRealtime 毫秒） */
    @Volatile private var lastObservedSegmentKey: IwtSegmentKey? = null
    /**
     * Zero means no closed-loop adjustment has happened yet, which lets the cooldown test pass at
     * once.
     */
    @Volatile private var lastClosedLoopSpmAdjustElapsedMs: Long = 0L
    /** 最近一次无心率闭环解析出的目标步频 */
    @Volatile private var latestClosedLoopTargetSpm: Int = 0
    /** 最近一次无心率闭环观测器微调的步频差额 */
    @Volatile private var latestClosedLoopDeltaSpm: Int = 0
    /** 在取出待积分动能之后、写入代谢账本之前调用的钩子 */
    @Volatile private var onAfterDrainPendingBeforeLedgerIntegrateHook: (() -> Unit)? = null
    /**
     * Kept so that restarting the loop can cancel the previous one.
     */
    var tickerJob: Job? = null

    /** 记录的 WGS-84 轨迹点 */
    val recordedWgs84Trajectory = CopyOnWriteArrayList<FusedKinematicPoint>()
    /**
     * Its iwtSnapshot decides whether a tick runs at all, and its value is what every tick
     * returns.
     */
    private val _liveTelemetry = MutableStateFlow(LiveWorkoutTelemetry())

    /**
     * 推进一秒引擎状态并返回最新遥测
     */
    fun stepAuthoritativeOneSecondTick(
        nowMs: Long,
        nowElapsedRealtimeMs: Long
    ): LiveWorkoutTelemetry {
        // The gate check and the counter increment happen under one lock, so a stop that checks
        // the counter cannot miss a tick that has already passed the gate.
        val currentSnapshot = synchronized(stepDedupLock) {
            val snap = _liveTelemetry.value.iwtSnapshot
            // This early return sits before the try block, so a skipped tick never reaches
            // finishInFlightActiveOp and the counter stays balanced.
            if (!snap.isRunning || snap.isPaused || isStoppingSession) return _liveTelemetry.value
            inFlightActiveOps++
            snap
        }

        // From here on, every exit path, including the return inside the pipeline lock, runs the
        // finally block and releases the in-flight op.
        try {
            // 1. 超过 5.5 秒无活跃步则步频归零
            if (lastActiveStepEpochMs == 0L || (nowMs - lastActiveStepEpochMs) > 5500L) {
                latestCadenceSpm = 0
            }

            // 2. 在 activePipelineLock 内融合传感器帧，原点有效的点记入轨迹
            val kinematics = synchronized(activePipelineLock) {
                // The baseline stride follows the phase from the start of the tick, before the
                // state machine advances: 0.48 m for slow walk and 0.74 m otherwise.
                val tenthStrideMeters = if (currentSnapshot.currentPhase == IwtPhaseType.SLOW_WALK) 0.48 else 0.74
                val fusedPoint = pdrEngine.fuseSensorFrame(
                    timestampMs = nowMs,
                    gpsLat = latestRawLatWgs84,
                    gpsLng = latestRawLngWgs84,
                    gpsAccuracyMeters = latestGpsAccuracyMeters,
                    barometerAltitudeMeters = latestBarometerAltitudeMeters,
                    magnetometerAzimuthDegrees = latestHeadingDegrees,
                    keyStepBumps = 0,
                    hardwareStepBatch = latestCadenceSpm,
                    accelVariancePeakToPeak = latestAccelPeakToPeakMps2,
                    baselineStrideMeters = tenthStrideMeters,
                    isSensorStreamActive = true
                )
                // Only points with a valid origin enter the trajectory. The copy-on-write list
                // lets readers iterate while ticks append.
                if (fusedPoint.hasValidOrigin) recordedWgs84Trajectory.add(fusedPoint)
                fusedPoint
            }

            // 3. 心率有效性判定：非模拟、有读数且最近样本在 12 秒内
            val latestHeartRate = _liveTelemetry.value.latestHeartRate
            // The sample age must fall within 0..12000 ms inclusive. A sample stamped later than
            // nowMs gives a negative age and counts as inactive.
            val isHeartRateActive = latestHeartRate != null && !latestHeartRate.isSimulated && latestHeartRate.rawBpm > 0 && lastHrSampleEpochMs > 0 && (nowMs - lastHrSampleEpochMs) in 0L..12000L

            // 4. 状态机推进一秒：步频 ≥60 时使用动态步幅（不超过 0.25m 时退回基准步幅）
            var activeSnapshot = stateMachine.tickOneSecond(
                latestStepCadenceSpm = latestCadenceSpm,
                latestStrideMeters = if (latestCadenceSpm >= 60) kinematics.dynamicStrideMeters.takeIf { it > 0.25 } ?: activePrescription.baselineStrideMeters else 0.0,
                isIwtIntervalQualified = isHeartRateActive && latestHeartRate?.isIwtFastWalkQualified == true,
                safetyAlertTriggered = isHeartRateActive && latestHeartRate?.isSafetyAlertTriggered == true,
                hasValidHrSignal = isHeartRateActive
            )

            // From here on, the phase comes from the state machine's new snapshot, which can
            // differ from the phase used for the stride baseline above.
            val isSlowPhaseForPd = activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK
            // 分段切换后重置闭环步频的冷却起点与差额
            if (activeSnapshot.segmentKey != lastObservedSegmentKey) {
                // On a segment change, the cooldown restarts from now and the delta resets. The
                // first retune in a new segment therefore waits the full 12 s.
                lastObservedSegmentKey = activeSnapshot.segmentKey
                lastClosedLoopSpmAdjustElapsedMs = nowElapsedRealtimeMs
                latestClosedLoopDeltaSpm = 0
            }
            // The observer is updated on every running tick, whether or not heart rate is active.
            // Its slope result feeds only the closed-loop solver below.
            val dualSlope = updateEngineDualObserverState(
                nowElapsedMs = nowElapsedRealtimeMs,
                cadenceSpm = latestCadenceSpm,
                dynamicStrideMeters = kinematics.dynamicStrideMeters,
                isSlowPhase = isSlowPhaseForPd,
                isTrainingActive = true
            )

            // 5. 无有效心率时的闭环步频调整
            val physiology = resolveActivePhysiologyProfile()
            // 强度比区间取自用户生理画像
            if (!isHeartRateActive && latestCadenceSpm >= 65 && (activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK || activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK)) {
                // The intensity-ratio band comes from the physiology profile and depends on the
                // post-tick phase.
                val minRatio = if (isSlowPhaseForPd) physiology.targetSlowMinRatio else physiology.targetFastMinRatio
                val maxRatio = if (isSlowPhaseForPd) physiology.targetSlowMaxRatio else physiology.targetFastMaxRatio

                // 按当前相位的处方步频求步频上下界
                val physicalMinSpm = if (isSlowPhaseForPd) (activePrescription.slowTargetSpm - 14).coerceIn(76, 102) else (activePrescription.fastTargetSpm - 14).coerceIn(104, 132)
                val physicalMaxSpm = if (isSlowPhaseForPd) (activePrescription.slowTargetSpm + 10).coerceIn(94, 118) else (activePrescription.fastTargetSpm + 18).coerceIn(126, 176)

                // 坡度修正：上坡 ≥2.5% 按坡度降步频（-1..-5），快走时下坡 ≤-3% 则 +1
                val dynamicMultiplier = when {
                    // Example: slope 0.06 gives 2.1, rounded to 2, so the correction is -2. Slope
                    // 0.025 gives 0.875, rounded to 1, so -1. Slope 0.2 gives 7, clamped to -5.
                    latestSlopeGradientRatio >= 0.025 -> (-(latestSlopeGradientRatio * 35).roundToInt()).coerceIn(-5, -1)
                    latestSlopeGradientRatio <= -0.03 && !isSlowPhaseForPd -> 1
                    else -> 0
                }

                // 步幅反馈：目标步幅与实时动态步幅之差
                val targetBaselineStride = if (isSlowPhaseForPd) activePrescription.baselineStrideMeters else (activePrescription.baselineStrideMeters + activePrescription.targetFastStrideGainMeters)
                // Example: a baseline of 0.70 m plus a fast gain of 0.08 m gives 0.78 m. Against a
                // live stride of 0.72 m, the delta is 0.06, so the fast-walk weight is +2.
                val livePdrDeltaStride = targetBaselineStride - kinematics.dynamicStrideMeters
                val strideFeedbackWeight = when {
                    !isSlowPhaseForPd && livePdrDeltaStride >= 0.035 -> 2 // 快走步幅比目标短 0.035m 以上 -> +2
                    !isSlowPhaseForPd && livePdrDeltaStride <= -0.045 -> -1 // 快走步幅比目标长 0.045m 以上 -> -1
                    else -> 0 // 慢走或步幅接近目标时不调整
                }

                // The stage type is looked up at the snapshot's total elapsed seconds, so the
                // solver knows about warm-up and cool-down.
                val currentSegmentKey = stateMachine.resolveSegmentKeyAt(activeSnapshot.elapsedTotalSec)
                val solution = KarvonenHeartRateAnalyzer.solveNoBleTargetCadenceFromObserver(
                    currentTargetSpm = activeSnapshot.targetMetronomeSpm,
                    dualSlope = dualSlope,
                    minIntensityRatio = minRatio,
                    maxIntensityRatio = maxRatio,
                    isSlowPhase = isSlowPhaseForPd,
                    isWarmUpStage = currentSegmentKey.stageType == IwtSegmentStageType.WARM_UP,
                    isCoolDownStage = currentSegmentKey.stageType == IwtSegmentStageType.COOL_DOWN,
                    phaseElapsedSec = activeSnapshot.phaseElapsedSec,
                    configuredTargetSpm = if (isSlowPhaseForPd) activePrescription.slowTargetSpm else activePrescription.fastTargetSpm,
                    minSpm = physicalMinSpm,
                    maxSpm = physicalMaxSpm,
                    dynamicMultiplier = dynamicMultiplier,
                    strideFeedbackWeight = strideFeedbackWeight,
                    extraOffsetSpm = 0
                )

                val (deltaSpm, promotedSpm) = solution
                // Example: after an adjustment at 30_000 ms elapsed, the next one is allowed from
                // 42_000 ms.
                val cooldownPassed = lastClosedLoopSpmAdjustElapsedMs == 0L || (nowElapsedRealtimeMs - lastClosedLoopSpmAdjustElapsedMs) >= 12_000L

                // 冷却期满且有调整量时，写回处方与快照的目标步频
                if (deltaSpm != 0 && cooldownPassed) {
                    lastClosedLoopSpmAdjustElapsedMs = nowElapsedRealtimeMs
                    latestClosedLoopDeltaSpm = deltaSpm
                    latestClosedLoopTargetSpm = promotedSpm
                    // The promoted cadence replaces the phase's target in the prescription and in
                    // the state machine. Later segments of the same phase start from it.
                    val updatedRx = if (isSlowPhaseForPd) activePrescription.copy(slowTargetSpm = promotedSpm) else activePrescription.copy(fastTargetSpm = promotedSpm)
                    activePrescription = updatedRx
                    stateMachine.updatePrescriptionConfigInPlace(updatedRx)
                    // The snapshot is patched as well, so the metronome and telemetry pick up the
                    // new target on this tick rather than the next.
                    activeSnapshot = activeSnapshot.copy(targetMetronomeSpm = promotedSpm)
                } else {
                    // When the cooldown blocks a change, the last delta is kept and only the
                    // reported target follows the snapshot.
                    latestClosedLoopTargetSpm = activeSnapshot.targetMetronomeSpm
                }
            } else {
                // 心率有效、步频不足或不在快慢走阶段时不做闭环调整
                latestClosedLoopTargetSpm = activeSnapshot.targetMetronomeSpm
                latestClosedLoopDeltaSpm = 0
            }

            // 6. 在 stepDedupLock 内取出待积分的动能
            val pendingKJ = synchronized(stepDedupLock) { drainPendingSliceKinematicEnergyLocked() }

            // Runs between the drain and the ledger write, outside both locks.
            onAfterDrainPendingBeforeLedgerIntegrateHook?.invoke()
            // 7. 代谢积分：心率有效时用 HRR 强度比，否则按相位取默认值
            val currentMet = when {
                // The value named currentMet is passed as the HRR intensity ratio. Without usable
                // heart rate, it defaults to 0.74 in fast walk and 0.48 otherwise.
                isHeartRateActive && latestHeartRate != null -> latestHeartRate.hrrIntensityRatio
                activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK -> 0.74
                else -> 0.48
            }

            // 慢走阶段按已完成组数（当前组序号减一，不小于 0）计
            val effectiveSetIndex = if (activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK) {
                (activeSnapshot.currentSetIndex - 1).coerceAtLeast(0)
            } else {
                activeSnapshot.currentSetIndex
            }

            // The ledger write, the cues, the telemetry update and the crash snapshot all happen
            // under one pipeline lock, so no other fusion call can interleave with them.
            synchronized(activePipelineLock) {
                metabolicLedger.integrateActiveSlice(
                currentMetIntensity = 1.0,
                kineticEnergyKjIncrement = pendingKJ,
                hrrIntensityRatio = currentMet,
                isSlowWalkStage = (activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK),
                currentTotalSets = effectiveSetIndex,
                weightKg = physiology.weightKg,
                age = physiology.age,
                isMale = physiology.isMale,
                isHrStreamActive = isHeartRateActive,
                activeBpm = if (isHeartRateActive && latestHeartRate != null) latestHeartRate.filteredBpm else 0,
                isWalkingCadence = latestCadenceSpm >= 60,
                isTrainingActive = true,
                tickSeq = timeSliceSeqGenerator.incrementAndGet()
                )

                // 8. 同步节拍器目标步频、倒计时提示音与相位切换震动
                metronome.updateTargetSpm(activeSnapshot.targetMetronomeSpm)
                // A countdown beep fires only on ticks where the snapshot carries a countdown
                // second.
                activeSnapshot.countdownBeepSecond?.let { metronome.triggerCountdownBeep(it) }
                // The comparison is against the snapshot taken at the tick's gate. The haptic
                // therefore fires once, on the tick where the segment changes into a fast or slow
                // phase.
                if (activeSnapshot.segmentKey != currentSnapshot.segmentKey &&
                    (activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK || activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK)) {
                    metronome.triggerPhaseTransitionHaptic(activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK)
                }

                // 9. 姿态提示按优先级分派音频
                activeSnapshot.activePostureCue?.let { triggeredCue ->
                    val priority = when (triggeredCue) {
                        // Danger cues get the highest priority and phase switches come next. Every
                        // correction or notice cue shares the lowest priority.
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.HEART_RATE_DANGER -> AudioPriorityLevel.P0_LIFE_SAFETY_SOS
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.PHASE_SWITCH_TO_FAST, com.veltador.core.algorithm.iwt.PostureCueTrigger.PHASE_SWITCH_TO_SLOW -> AudioPriorityLevel.P1_PHASE_TRANSITION
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.STRIDE_TOO_SHORT,
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.CADENCE_BELOW_TARGET_NO_HR,
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.INTENSITY_TOO_LOW -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.HEART_RATE_DISCONNECTED_NOTICE -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.ARM_SWING_WEAK -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                    }
                    dispatchAudioPriorityAndDucking(priority, triggeredCue)
                }

                // 10. 更新实时遥测
                updateLiveTelemetry(activeSnapshot, kinematics, latestHeartRate)

                // 11. 写入崩溃恢复快照
                persistCrashRecoverySnapshot(activeSnapshot, kinematics)

                // The lock is released on return, and the finally block still ends the in-flight
                // op.
                return _liveTelemetry.value
            }
        } finally {
            finishInFlightActiveOp()
        }
    }

    private fun startOneSecondEngineLoop() {
        // Cancelling first ensures that only one ticker loop is live at a time.
        tickerJob?.cancel()
        tickerJob = engineScope.launch {
            while (isActive) {
                // Waiting happens before each tick, so the first tick comes about one second after
                // start.
                delay(1000)
                val snapshot = _liveTelemetry.value.iwtSnapshot
                // The loop exits for good when the session stops running or a stop is under way. A
                // pause only skips ticks and keeps the loop alive.
                if (!snapshot.isRunning || isStoppingSession) break
                if (!snapshot.isPaused) {
                    val telemetry = stepAuthoritativeOneSecondTick(
                        nowMs = System.currentTimeMillis(),
                        nowElapsedRealtimeMs = safeElapsedRealtimeMs()
                    )
                    // 状态机进入 COMPLETED 时自动停止并保存训练
                    if (telemetry.iwtSnapshot.currentPhase == IwtPhaseType.COMPLETED) {
                        stopAndSaveWorkout()
                        break
                    }
                }
            }
        }
    }

}
