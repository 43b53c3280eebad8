/*
 * Runs a scripted walking workout one simulated second at a time through a heart-rate analyzer, a
 * sensor-fusion position engine and an interval-walking state machine, then summarizes it.
 * streamWorkoutSimulation makes synthetic heart rate, cadence, stride, heading, coordinates and
 * altitude for each second. It feeds the heart-rate evaluation into the fusion engine, passes both
 * results to the state machine and emits all three. runFull30MinAudit collects that stream, counts
 * cue and tunnel ticks, logs audit events, ticks the state machine once more and builds a report
 * with converted coordinate samples.
 */
package com.veltador.core.simulator

import com.veltador.core.algorithm.coordinate.GeoCoordinateConverter
import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.api.AudioPriorityLevel
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The default profile is a 40-year-old, 68 kg, 172 cm user with a 64 bpm resting rate; weight and
 * height also size the fusion engine.
 */
class ShinshuIwtSimulationHarness(
    private val prescription: IwtPrescriptionConfig = IwtPrescriptionConfig(),
    private val userProfile: UserPhysiologyProfile = UserPhysiologyProfile(
        age = 40,
        weightKg = 68.0,
        heightCm = 172.0,
        restingHeartRateBpm = 64
    )
) {
    /**
     * These three engines live as long as the harness, so every run reuses them; the stream
     * starts or resets each of them.
     */
    private val stateMachine = JapaneseIntervalWalkingStateMachine(prescription)
    private val hrAnalyzer = KarvonenHeartRateAnalyzer(userProfile)
    private val pdrEngine = SensorFusionPdrEngine(
        userWeightKg = userProfile.weightKg,
        userHeightCm = userProfile.heightCm
    )

    /**
     * The flow is cold, so nothing runs until it is collected, and each collection replays the
     * whole script; ticks are paced only when enableDelay is true.
     */
    fun streamWorkoutSimulation(
        speedMultiplier: Int = 60,
        enableDelay: Boolean = false
    ): Flow<Triple<IwtWorkoutSnapshot, FusedKinematicPoint, HeartRateEvaluation>> = flow {
        // Restarting before the loop makes each collection begin from a fresh workout, an empty
        // heart-rate history and zero fusion totals.
        stateMachine.start()
        hrAnalyzer.reset()
        pdrEngine.resetSession()

        // There is one iteration per prescribed second; a duration of zero or less gives an empty
        // range and emits nothing.
        val totalSeconds = prescription.totalDurationSec
        // The start point is repeated as fixedSimStartWgs in runFull30MinAudit, so change both
        // together.
        var simLatWgs = 35.681236
        var simLonWgs = 139.767125
        var simAltM = 42.0

        // 模拟基础时间戳
        val baseTimestamp = 1_730_000_000_000L

        // The loop is 1-based; seconds 720..840 (121 ticks) send null GNSS fields, and seconds
        // 300..360 report 22.5 m accuracy instead of 4.2 m.
        for (sec in 1..totalSeconds) {
            // Stamps are 1 s apart: sec 1 gives base + 1000 ms.
            val stamp = baseTimestamp + (sec * 1000L)
            // Each 360-second cycle is 180 s slow then 180 s fast: sec 180 gives 179 % 360 = 179
            // (slow), sec 181 gives 180 (fast), and sec 361 gives 0 (slow again).
            val isSwingPhase = (sec - 1) % 360 >= 180

            // --- 注入开发环境真实复杂情景模拟 ---

            // 场景 1：12分钟处（720秒）GPS信号丢失，穿越“虚拟隧道”（第12至14分钟处于盲区）
            val isTunnelPhase = (sec in 720..840)
            
            // 场景 3：5分钟处（300秒）信号干扰强度大幅衰减（第5至6分钟处于弱信号区）
            val isWeakSignalPhase = (sec in 300..360)

            // 模拟动态节律与心率
            val targetCadence = if (isSwingPhase) 130 else 100
            // 场景 4：18分钟处（1080秒）由于坡道加速带，心率瞬间飙升至 178 BPM，踏频冲刺至 136 SPM
            val isUphillSprint = (sec in 1080..1095)
            // The sprint window covers 16 ticks (1080..1095) and overrides cadence regardless of
            // phase.
            val finalCadence = if (isUphillSprint) 136 else targetCadence

            // Seconds 1320..1340 replace this with 2.1 m/s², which is the window meant to provoke
            // short-stride cues.
            val phaseAccelPeakToPeak = if (isSwingPhase) 7.8 else 4.2
            // 第22分钟处（1320秒）模拟步幅过短
            val accelPeakToPeak = if (sec in 1320..1340) 2.1 else phaseAccelPeakToPeak

            // 心率跟踪
            var simulatedBpm = if (isSwingPhase) 146 else 108
            // 场景 4：18分钟坡道狂奔处，心率飙至 178 BPM！
            if (isUphillSprint) {
                // The sprint heart rate replaces the phase value before it reaches the analyzer,
                // so any danger gating comes from this sample.
                simulatedBpm = 178
            }

            // 生成当前时刻的标准化 HRR 心率评估结果
            val heartRateEvaluation = hrAnalyzer.processSample(simulatedBpm, stamp)

            // 模拟路线的方向变化角
            val simBearingDeg = 45.0 + sin(sec.toDouble() / 180.0) * 15.0
            
            // 根据 PDR 推算的微运动更新模拟真实坐标
            val localDistDeltaMeters = if (isSwingPhase) 1.72 else 1.15
            // 111,320 m per degree of latitude converts metres to degrees; a 1.72 m step at 45°
            // adds 1.72 × 0.7071 / 111320 ≈ 1.09e-5°. The heading 45 + sin(sec/180) × 15 stays
            // within 30..60°.
            simLatWgs += (localDistDeltaMeters * cos(Math.toRadians(simBearingDeg))) / 111_320.0
            // Longitude degrees shrink with cos(latitude), and this uses the latitude already
            // updated on the previous line.
            simLonWgs += (localDistDeltaMeters * sin(Math.toRadians(simBearingDeg))) / (111_320.0 * cos(Math.toRadians(simLatWgs)))

            // 累积爬升高度：第6至10分钟进行缓慢上山爬升
            if (sec in 400..650) {
                // 251 seconds × 0.09 m gives about 22.6 m of total climb.
                simAltM += 0.09
            }

            // 融合处理当前采样点，获取最新的坐标、精度状态和消耗
            val kinematicPoint = pdrEngine.fuseSensorFrame(
                timestampMs = stamp,
                rawLatWgs84 = if (isTunnelPhase) null else simLatWgs,
                rawLngWgs84 = if (isTunnelPhase) null else simLonWgs,
                gpsHorizontalAccuracyMeters = if (isTunnelPhase) null else (if (isWeakSignalPhase) 22.5f else 4.2f),
                barometerAltitudeMeters = simAltM,
                headingDegrees = simBearingDeg,
                stepsDelta = 2, // 行走中，模拟上一秒块内由于计步器每秒刷新所代表的步数
                cadenceSpm = finalCadence,
                accelPeakToPeakMps2 = accelPeakToPeak,
                heartRateIntensityRatio = heartRateEvaluation.hrrIntensityRatio
            )

            // 推进日式间歇步行机状态，注入动态步幅与心率门控结果
            val snapshot = stateMachine.tickOneSecond(
                actualCadenceSpm = finalCadence,
                actualStrideMeters = kinematicPoint.dynamicStrideMeters,
                isHrQualified = heartRateEvaluation.isIwtFastWalkQualified,
                isHrSafetyAlert = heartRateEvaluation.isSafetyAlertTriggered
            )

            // emit suspends until the collector finishes handling the tuple (snapshot, fused
            // point, evaluation).
            emit(Triple(snapshot, kinematicPoint, heartRateEvaluation))

            // At 60× the delay is 1000 / 60 = 16 ms; multipliers above 1000 give 0 ms, which is
            // raised to 1 ms.
            if (enableDelay && speedMultiplier > 0) {
                // 控制播放倍速，由于每秒代表倍速时间，一秒钟推进 speedMultiplier 秒
                val delayMs = 1000L / speedMultiplier
                delay(delayMs.coerceAtLeast(1L))
            }
        }
    }

    /**
     * Always collects without delay, so speedMultiplier is only copied into the report; the run
     * length comes from the prescription, not the name.
     */
    suspend fun runFull30MinAudit(speedMultiplier: Int = 60): SimulationSummaryReport {
        val events = mutableListOf<SimulationAuditEvent>()
        var finalSnapshot = IwtWorkoutSnapshot()
        var finalPoint: FusedKinematicPoint? = null
        var blindTunnelSecCount = 0
        var dangerRedLineEventsCount = 0
        var strideTooShortEventsCount = 0
        var splitSwitchEventsCount = 0

        // This mirrors the stream's start point; it is the fallback end point and the origin for
        // the demo offset.
        var fixedSimStartWgs = GeoPoint(35.681236, 139.767125)

        streamWorkoutSimulation(speedMultiplier, enableDelay = false).collect { (snapshot, point, eval) ->
            finalSnapshot = snapshot
            finalPoint = point

            // Event times use the state machine's elapsed counter rather than the loop index.
            val currentSec = snapshot.elapsedTotalSec

            // 捕获第12至14分钟的地下隧道（信号盲区）时刻
            if (point.confidence == LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY) {
                // Counts every tick the engine reports as blind; the entry event is logged only if
                // such a tick lands exactly on elapsed second 720.
                blindTunnelSecCount++
                if (currentSec == 720) {
                    events.add(SimulationAuditEvent(
                        secondIndex = currentSec,
                        formattedTime = formatMmSs(currentSec),
                        eventType = "TUNNEL_ENTERED_PDR_FALLBACK",
                        audioPriority = null,
                        postureCue = null,
                        locationConfidence = point.confidence,
                        heartRateBpm = eval.filteredBpm,
                        heartRateZone = eval.zone,
                        cadenceSpm = point.cadenceSpm,
                        strideMeters = point.dynamicStrideMeters,
                        descriptionCn = "第12分钟进入地下隧道盲区：GPS信号丢失，无缝切换 Weinberg PDR 步幅航位推算"
                    ))
                }
            }

            // 审计护航与生理预警触发事件
            snapshot.activePostureCue?.let { cue ->
                val priority = when (cue) {
                    // Counters increase on every tick that carries the cue, before the
                    // deduplication below, so danger counts can exceed logged danger events.
                    PostureCueTrigger.HEART_RATE_DANGER -> {
                        dangerRedLineEventsCount++
                        AudioPriorityLevel.P0_LIFE_SAFETY_SOS
                    }
                    // Because this when is an expression over an enum it must stay exhaustive, so
                    // a new PostureCueTrigger constant needs a branch here.
                    PostureCueTrigger.INTENSITY_TOO_LOW -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                    PostureCueTrigger.CADENCE_BELOW_TARGET_NO_HR -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                    PostureCueTrigger.HEART_RATE_DISCONNECTED_NOTICE -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                    PostureCueTrigger.ARM_SWING_WEAK -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                    PostureCueTrigger.STRIDE_TOO_SHORT -> {
                        strideTooShortEventsCount++
                        AudioPriorityLevel.P2_POSTURE_CORRECTION
                    }
                    // Both switch directions share one counter.
                    PostureCueTrigger.PHASE_SWITCH_TO_FAST, PostureCueTrigger.PHASE_SWITCH_TO_SLOW -> {
                        splitSwitchEventsCount++
                        AudioPriorityLevel.P1_PHASE_TRANSITION
                    }
                }

                // 为避免事件列表过于冗长，对相同心率区间的危险预警只记录一次，其余提示始终记录
                if (cue == PostureCueTrigger.HEART_RATE_DANGER && events.any { it.postureCue == PostureCueTrigger.HEART_RATE_DANGER && it.heartRateZone == eval.zone }) {
                    // return@collect skips only this tick's event; the first danger cue in each
                    // heart-rate zone is kept.
                    return@collect
                }

                events.add(SimulationAuditEvent(
                    secondIndex = currentSec,
                    formattedTime = formatMmSs(currentSec),
                    eventType = cue.code,
                    audioPriority = priority,
                    postureCue = cue,
                    locationConfidence = point.confidence,
                    heartRateBpm = eval.filteredBpm,
                    heartRateZone = eval.zone,
                    cadenceSpm = point.cadenceSpm,
                    strideMeters = point.dynamicStrideMeters,
                    descriptionCn = cue.voicePromptCn
                ))
            }
        }

        // 终审数据聚合回传：以空输入再推进一次状态机获取最终快照
        val state = stateMachine.tickOneSecond(
            actualCadenceSpm = 0,
            actualStrideMeters = 0.0,
            isHrQualified = false,
            isHrSafetyAlert = false
        )

        // 提取并生成真实的三类 GCJ-02 / BD-09 偏移换算坐标样本
        val endPointWgs = finalPoint?.let {
            // Falls back to the start point if the stream emitted nothing.
            GeoPoint(it.latitudeWgs84, it.longitudeWgs84)
        } ?: fixedSimStartWgs

        // The route's net displacement is shifted onto the constant base 39.9928 / 116.3962 before
        // conversion, so the samples reflect route offset, not the raw end point.
        val gcjDemo = GeoCoordinateConverter.wgs84ToGcj02(endPointWgs.latitude - (fixedSimStartWgs.latitude) + 39.9928, endPointWgs.longitude - (fixedSimStartWgs.longitude) + 116.3962)
        val bdDemo = GeoCoordinateConverter.wgs84ToBd09(endPointWgs.latitude - (fixedSimStartWgs.latitude) + 39.9928, endPointWgs.longitude - (fixedSimStartWgs.longitude) + 116.3962)

        // Totals come from the extra zero-input tick, not from the last streamed snapshot;
        // effective minutes are truncated to one decimal, so 1085 s gives 180.83 → 180 → 18.0.
        return SimulationSummaryReport(
            totalSimulatedSeconds = state.elapsedTotalSec,
            speedMultiplier = speedMultiplier,
            completedSets = state.totalSets,
            effectiveFastWalkSeconds = state.effectiveFastWalkSeconds,
            effectiveFastWalkMinutes = (state.effectiveFastWalkSeconds / 60.0 * 10).toInt() / 10.0,
            totalDistanceMeters = finalPoint?.cumulativeDistanceMeters ?: 0.0,
            totalElevationGainMeters = finalPoint?.cumulativeElevationGainMeters ?: 0.0,
            totalCaloriesKcal = finalPoint?.cumulativeCaloriesKcal ?: 0.0,
            blindTunnelPdrSeconds = blindTunnelSecCount,
            redLineSosAlertCount = dangerRedLineEventsCount,
            shortStrideCueCount = strideTooShortEventsCount,
            phaseSwitchCount = splitSwitchEventsCount,
            startWgs84 = fixedSimStartWgs,
            endWgs84 = endPointWgs,
            endGcj02China = gcjDemo,
            endBd09Baidu = bdDemo,
            keyAuditEvents = events
        )
    }

    /**
     * Gives zero-padded mm:ss, for example 725 → "12:05"; minutes over 99 show three digits.
     */
    private fun formatMmSs(totalSec: Int): String {
        val mins = totalSec / 60
        val secs = totalSec % 60
        return mins.toString().padStart(2, '0') + ":" + secs.toString().padStart(2, '0')
    }
}
