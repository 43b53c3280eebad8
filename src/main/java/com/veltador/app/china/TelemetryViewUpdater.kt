/*
 * Refreshes the workout screen of MainActivity from one LiveWorkoutTelemetry sample and runs the
 * session bookkeeping that rides on each refresh. Each call latches the start of a workout, then
 * takes one of three paths: settle a finished session, draw a ready preview before the start, or
 * run the live path. The live path re-estimates a stale cadence, detects an automatic pause and
 * accumulates paused seconds before drawing the rings, gauges and metric texts. All state is
 * shared through MainActivity fields such as hasWorkoutStarted, isWorkoutActive and
 * activePauseSegmentStartUptimeMs, so the steps run in a fixed order.
 */
package com.veltador.app.china

import android.graphics.Color
import android.os.SystemClock
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepEventSource
import com.veltador.core.storage.VeltaDorGlobalI18n
import com.veltador.engine.WalkingEngineServiceImpl
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// lateinit 视图尚未创建时返回 null，以便跳过刷新
private inline fun <T> initializedOrNull(read: () -> T): T? =
    try {
        // Reading a lateinit property before it is assigned throws
        // UninitializedPropertyAccessException, which is caught here.
        read()
    } catch (e: UninitializedPropertyAccessException) {
        // A null result lets callers use ?. to skip a view that does not exist yet instead of
        // crashing the refresh.
        null
    }

/**
 * Called with each telemetry sample. Every path reads and writes activity state, so a call that
 * returns early also leaves the later live-path counters untouched for that sample.
 */
internal suspend fun MainActivity.updateTelemetryViews(telemetry: LiveWorkoutTelemetry) {
    val local = telemetry.iwtSnapshot
    val plan = activeTrainingPlan

    // 利用 local.isRunning 作为真实启动标尺
    if (!hasWorkoutStarted && !isStoppingOrDiscardingWorkout && local.isRunning && local.elapsedTotalSec > 0) {
        // Start is latched only when the engine is running, time has elapsed and the phase is
        // neither COMPLETED nor IDLE. isWorkoutActive copies the engine's pause flag at that
        // moment.
        if (local.currentPhase != IwtPhaseType.COMPLETED && local.currentPhase != IwtPhaseType.IDLE) {
            hasWorkoutStarted = true
            isWorkoutActive = !local.isPaused
        }
    }

    // Completion is either an explicit COMPLETED phase or time used up with the engine stopped,
    // for example elapsed 1800, remaining 0 and isRunning false. The isStoppingOrDiscardingWorkout
    // guard keeps a settlement already in progress from being started again.
    if (hasWorkoutStarted && !isStoppingOrDiscardingWorkout && (local.currentPhase == IwtPhaseType.COMPLETED || (local.elapsedTotalSec > 0 && local.remainingTotalSec <= 0 && !local.isRunning))) {
        val finishLabel = tr("★ 达标完成 00:00", "★ Completed 00:00", "★ 完了 00:00")
        workoutRingView.updateDualState(0f, 0f, "00:00", finishLabel, theme().accentFast, theme().accentSlow)
        tvNrcGiantClock.text = "00:00"
        tvProTelemetryClock.text = "00:00"
        // Heart rate falls back to 0 when no BLE device is connected or it has not reported a
        // positive value yet.
        val currentHr = if (isBleHrDeviceConnected && liveBleHeartRateBpm > 0) liveBleHeartRateBpm else 0
        initializedOrNull { chronoGaugeView }?.updateState(realLiveCadenceSpm, currentHr, "00:00", finishLabel, theme().accentFast, theme().accentSlow)
        initializedOrNull { metronomePendulumView }?.updateState(0, 0, "00:00", finishLabel, theme().accentFast, theme().accentSlow)
        initializedOrNull { zenHorizonView }?.updateState(0f, realLiveCadenceSpm, currentHr, "00:00", finishLabel, theme().accentFast, theme().accentSlow)

        // A session is saved with the completion voice cue only if it has at least one step or 5 m
        // of GPS distance. With 0 steps and 3.2 m it is settled without saving.
        if (sessionRealSteps > 0 || sessionGpsDistanceM >= 5.0) {
            speakAdaptiveTempoVoiceCue(VeltaDorGlobalI18n.voicePrompt(currentLocale, "workoutCompleted"))
            stopAndSettleWorkoutSession(autoStop = false, saveToHistory = true)
        } else {
            stopAndSettleWorkoutSession(autoStop = false, saveToHistory = false)
        }
        // Returning here skips the live path, so nothing below redraws over the finished state.
        return
    }
    // This preview applies only before a workout has started and while the engine is idle.
    if (!hasWorkoutStarted && !local.isRunning) {
        // The preview shows warm-up time if there is any, else the first interval. With warmUpSec
        // 0, startWithFastPhase false and slowSec 180, it gives 180, shown as 03:00. A zero
        // slowSec falls back to fastSec.
        val previewSec = if (plan.warmUpSec > 0) plan.warmUpSec else if (plan.startWithFastPhase) plan.fastSec else (plan.slowSec.takeIf { it > 0 } ?: plan.fastSec)
        // Minutes and seconds are split by integer division, so 185 s becomes "03:05".
        val previewClock = String.format("%02d:%02d", previewSec / 60, previewSec % 60)
        val pPhaseProgress = 1f
        val pTotalProgress = 1f
        val statusReady = tr("待开走(目标${currentSlowSpm})", "Ready ($currentSlowSpm)", "待機($currentSlowSpm)")
        workoutRingView.updateDualState(pPhaseProgress, pTotalProgress, previewClock, statusReady, theme().accentFast, theme().accentSlow)
        tvNrcGiantClock.text = previewClock
        tvNrcGiantPhaseLabel.text = tr("READY · ${plan.badge(currentLocale)} ($currentSlowSpm ⇄ $currentCustomSpm SPM)", "READY · ${plan.badge(currentLocale)} ($currentSlowSpm ⇄ $currentCustomSpm SPM)", "READY · ${plan.badge(currentLocale)} ($currentSlowSpm ⇄ $currentCustomSpm SPM)")
        tvNrcGiantSpmValue.text = "${realLiveCadenceSpm} SPM"
        tvNrcGiantHrValue.text = if (isBleHrDeviceConnected && liveBleHeartRateBpm > 0) "${liveBleHeartRateBpm} BPM" else "-- BPM"
        tvProTelemetryClock.text = previewClock
        val currentHr = if (isBleHrDeviceConnected && liveBleHeartRateBpm > 0) liveBleHeartRateBpm else 0
        initializedOrNull { chronoGaugeView }?.updateState(realLiveCadenceSpm, currentHr, previewClock, statusReady, theme().accentFast, theme().accentSlow)
        initializedOrNull { metronomePendulumView }?.updateState(realLiveCadenceSpm, previewSec, previewClock, statusReady, theme().accentFast, theme().accentSlow)
        initializedOrNull { zenHorizonView }?.updateState(pPhaseProgress, realLiveCadenceSpm, currentHr, previewClock, statusReady, theme().accentFast, theme().accentSlow)

        // On this screen the weekly ring uses a fixed 60-minute target. For example, 45 completed
        // minutes gives 0.75.
        val homeProg = (completedWeeklyFastMin.toFloat() / 60f).coerceIn(0f, 1f)
        // Bits 0 through 6 of completedDaysMask are counted as completed days. A mask of 0b0010101
        // gives 3 days, so 3/4 = 0.75, and four or more days fill the ring.
        val homeCompCount = (0..6).count { (completedDaysMask and (1 shl it)) != 0 }
        val homeDayProg = (homeCompCount.toFloat() / 4f).coerceIn(0f, 1f)
        homeRingView.updateDualState(homeProg, homeDayProg, "${completedWeeklyFastMin}/60", tr("周快走(分)", "Weekly Min", "週間速歩(分)"), theme().accentFast, theme().accentSlow)
        tvHomeWeeklyMin.text = tr("本周快走 $completedWeeklyFastMin / 60 分钟", "Weekly Fast Walk: $completedWeeklyFastMin / 60 min", "今週の速歩 $completedWeeklyFastMin / 60 分")
        return
    }
    if (hasWorkoutStarted && isWorkoutActive) {
        // The inertial gait flywheel is advanced only while a started workout is active, not while
        // paused.
        tickInsInertialGaitFlywheel(SystemClock.elapsedRealtime())
    }
    val nowUptimeTick = SystemClock.elapsedRealtime()
    val sinceLastStepMs = nowUptimeTick - lastStepEventTimeMs
    // Cadence is re-derived only after more than 1600 ms without a step. Otherwise the value set
    // elsewhere is kept.
    if (sinceLastStepMs > 1600L) {
        val prevCad = realLiveCadenceSpm
        // Worked case: at 1.2 m/s with a 0.75 m target stride, 1.2 × 60 / 0.75 = 96 SPM, and the
        // result is clamped to 68–178.
        val hardRawSpeedGuard = currentGpsSpeedMps
        val hardRawVibeGuard = imuMicroTremorRms

        // 超过 1.6 秒无步：速度 ≥ 0.72m/s 且微震动 ≥ 0.42 时按目标步幅由 GPS 速度估算步频，否则步频置 0
        realLiveCadenceSpm = if (hardRawSpeedGuard >= 0.72f && hardRawVibeGuard >= 0.42f) {
            ((hardRawSpeedGuard * 60.0) / computeTargetStrideMeters()).roundToInt().coerceIn(68, 178)
        } else {
            0
        }
        if (realLiveCadenceSpm == 0) {
            // The recent step timestamp buffer is emptied on every call that leaves cadence at
            // zero, not just the first one.
            recentStepTimestampsMs.clear()
            // 步频刚归零时向引擎补发一帧零步数的传感数据
            if (prevCad > 0) {
                (walkingEngine as? WalkingEngineServiceImpl)?.ingestRawSensorFrame(
                    System.currentTimeMillis(),
                    currentGpsLat, currentGpsLng, currentGpsAccuracyM,
                    if (hasRealAltitudeSample) currentAltitudeM else null,
                    0.0, 0, 0, 0.0,
                    StepEventSource.ACCELEROMETER_FALLBACK,
                    SystemClock.elapsedRealtime()
                )
            }
        }
    }
    // Session steps only ever rise to the engine's accepted count; a lower engine count never
    // reduces them.
    if (hasWorkoutStarted && telemetry.totalAcceptedSteps > sessionRealSteps) {
        sessionRealSteps = telemetry.totalAcceptedSteps
    }

    // 约每 900ms 一次的 ZUPT/暂停计时节拍
    val isUiTickNow = (nowUptimeTick - lastZuptAndPauseTickUptimeMs >= 900L)
    // The tick timestamp moves only when a tick fires, so ticks are at least 900 ms apart. With
    // updates every 500 ms, they land about every 1000 ms.
    if (isUiTickNow) lastZuptAndPauseTickUptimeMs = nowUptimeTick

    // This is the time since the last start or resume. It delays auto-pause so the user can get
    // moving.
    val customSetupMs = nowUptimeTick - lastStartOrResumeUptimeMs
    // 自动暂停：运动进行中、本段已迈步且开始/恢复满 4 秒后，每个节拍检测一次静止
    if (hasWorkoutStarted && isWorkoutActive && isAutoPauseEnabled && hasWalkedInCurrentActiveSegment && customSetupMs >= 4000L) {
        if (isUiTickNow) {
            // A tick counts as stationary when cadence is zero, no step has come for 1.6 s, and
            // either GPS speed is below 0.55 m/s or tremor is below 0.42. Speed 0.3 with tremor
            // 0.6 qualifies.
            if (realLiveCadenceSpm == 0 && sinceLastStepMs >= 1600L && (currentGpsSpeedMps < 0.55f || imuMicroTremorRms < 0.42f)) {
                // Two qualifying ticks in a row cause the pause, and any tick that does not
                // qualify resets the count through the else branch.
                stationaryZeroCadenceSeconds++
                if (stationaryZeroCadenceSeconds >= 2) {
                    isWorkoutActive = false
                    isAutoPausedByStationary = true
                    stationaryZeroCadenceSeconds = 0
                    // 静止后重置自动恢复的步数确认
                    autoResumeConfirmedStepCount = 0
                    autoResumeLastStepUptimeMs = 0L
                    activePauseSegmentStartUptimeMs = nowUptimeTick // 启动暂停计时
                    lastObserverUpdateUptimeMs = 0L
                    recordWorkoutChartLifecycleMarker(1, "⏸自动暂停", "AUTO-PAUSE", "自動停止")
                    // The announcement is launched on mainScope, so this update does not wait for
                    // it to finish.
                    mainScope.launch {
                        announceAutoPause()
                    }
                    initializedOrNull { btnStartStopWorkout }?.text = tr(
                        "▶ 继续(迈步恢复)",
                        "▶ Resume(Auto)",
                        "▶ 再開(自動)"
                    )
                    val actionMsg = tr(
                        "检测到停步，已自动暂停，连续迈步4步后自动恢复",
                        "Stationary detected: Auto-paused. Walk 4 steps to auto-resume",
                        "停止を検知し自動一時停止しました。連続4歩で自動再開します"
                    )
                    // The pause message is stored as the last adaptive announcement and also shown
                    // in the banner.
                    lastAdaptiveVoiceAnnouncement = actionMsg
                    tvSmartTempoStatusBanner?.text = "⏸ $actionMsg"
                    speakAdaptiveTempoVoiceCue(
                        VeltaDorGlobalI18n.voicePrompt(
                            currentLocale,
                            "workoutAutoPaused"
                        )
                    )
                }
            } else {
                // 未判定为静止时清空静止计数
                stationaryZeroCadenceSeconds = 0
            }
        }
    }

    // 刷新传感器拓扑状态条
    tvLiveSensorTopologyStrip?.text = buildLiveSensorTopologySummaryText()
    // 暂停时长累积计时
    if (hasWorkoutStarted && !isWorkoutActive) {
        // 进入暂停状态的一刻记录暂停开始时间戳
        if (activePauseSegmentStartUptimeMs == 0L) {
            // A pause entered by any other route starts its timing on the first call here, even
            // when no tick fires.
            activePauseSegmentStartUptimeMs = nowUptimeTick
        } else if (isUiTickNow) {
            // 按整秒累加，余下的毫秒留到下一次
            val diffMs = nowUptimeTick - activePauseSegmentStartUptimeMs
            // Only whole seconds are added and the start is advanced by the same amount. A diff of
            // 2350 ms adds 2 s and carries 350 ms to the next tick.
            val sinceElapsedSec = (diffMs / 1000L).toInt()
            if (sinceElapsedSec >= 1) {
                sessionPausedDurationSec += sinceElapsedSec
                activePauseSegmentStartUptimeMs += (sinceElapsedSec * 1000L)
            }
        }
    } else if (activePauseSegmentStartUptimeMs > 0L) {
        // 恢复运动时补记剩余的整秒并结束本段暂停
        val diffMsLeft = nowUptimeTick - activePauseSegmentStartUptimeMs
        // On resume the remaining whole seconds are added and the sub-second part is dropped. 1700
        // ms adds 1 s, and coerceAtLeast(0) keeps a negative diff from subtracting time.
        val remainingDiffSec = (diffMsLeft / 1000L).toInt().coerceAtLeast(0)
        sessionPausedDurationSec += remainingDiffSec
        activePauseSegmentStartUptimeMs = 0L
    }

    // 常规界面更新
    val min = local.phaseRemainingSec / 60
    // The live clock counts down the current phase, so 125 s remaining shows "02:05".
    val sec = local.phaseRemainingSec % 60
    val clockStr = String.format("%02d:%02d", min, sec)

    // The phase length is the ring's denominator. Phases other than fast and slow walk use the
    // larger of warm-up and cool-down, and a floor of 1 prevents division by zero.
    val thisPhaseTotalSec = when (local.currentPhase) {
        IwtPhaseType.FAST_WALK -> plan.fastSec.coerceAtLeast(1)
        IwtPhaseType.SLOW_WALK -> plan.slowSec.coerceAtLeast(1)
        else -> Math.max(plan.warmUpSec, Math.max(plan.coolDownSec, 1))
    }
    // The ring shows the fraction of the phase remaining, so 90 s left of a 180 s phase gives 0.5.
    val fastInPhase = (local.phaseRemainingSec.toFloat() / thisPhaseTotalSec).coerceIn(0f, 1f)
    val isFast = local.currentPhase == IwtPhaseType.FAST_WALK
    val primaryColor = if (isFast) theme().accentFast else theme().accentSlow
    // The inner ring takes the opposite accent from the primary color, so the two rings always
    // contrast.
    val innerRingColor = if (isFast) theme().accentSlow else theme().accentFast
    val insightSnapshot = telemetry.latestKinematics

    val targetSpmForBeat = local.targetMetronomeSpm
    val displayCadenceSpm = realLiveCadenceSpm

    // The dynamic stride from kinematics is used when present; without it, the target stride is
    // used.
    val effectiveStrideM = insightSnapshot?.dynamicStrideMeters ?: computeTargetStrideMeters()
    val realHr = if (isBleHrDeviceConnected && liveBleHeartRateBpm > 0) liveBleHeartRateBpm else 0
    val hrDisplay = if (realHr > 0) "${realHr} BPM" else tr("-- (未连BLE)", "-- (No BLE)", "-- (未接続)")
    // Distance is the larger of GPS and steps × stride. 1000 steps at 0.7 m gives 700 m, which
    // beats a GPS reading of 650 m.
    val effDistM = sessionGpsDistanceM.coerceAtLeast(sessionRealSteps * effectiveStrideM)
    // Calories shown are never below the cumulative kinematics estimate when one exists.
    val powerKcal = computeRealCaloriesForStepsAndDist(sessionRealSteps, sessionGpsDistanceM, displayCadenceSpm, sessionId = telemetry.sessionId).coerceAtLeast(insightSnapshot?.cumulativeCaloriesKcal ?: 0.0)
    val effMinDisplay = (local.effectiveFastWalkSeconds / 60.0)

    if (hasWorkoutStarted && isWorkoutActive) {
        // Metronome adaptation runs only while active. The first argument is true during any phase
        // that is not fast walk.
        evaluateDualSmartMetronomeAdaptation(!isFast, local.targetMetronomeSpm, displayCadenceSpm, realHr)
    }

    // The weekly goal is floored at 15 minutes, so a small or zero plan goal still yields a sane
    // ratio.
    val goalMins = plan.weeklyGoalMin.coerceAtLeast(15)
    // Integer division drops partial minutes, so 150 effective seconds add 2.
    val currentWeekAccum = completedWeeklyFastMin + (local.effectiveFastWalkSeconds / 60)
    val goalProgress = (currentWeekAccum.toFloat() / goalMins).coerceAtMost(1f)

    // The total ring shows the fraction of the whole workout remaining. Elapsed 600 with remaining
    // 1200 gives 1200/1800 ≈ 0.67.
    val totalElapsed = local.elapsedTotalSec + local.remainingTotalSec
    val totalTimeBase = totalElapsed.coerceAtLeast(1)
    val totalProgress = (local.remainingTotalSec.toFloat() / totalTimeBase).coerceIn(0f, 1f)

    val dualBottomLabel = if (isFast) tr("快走 实测$displayCadenceSpm/目标$targetSpmForBeat", "Fast $displayCadenceSpm/$targetSpmForBeat", "速歩 $displayCadenceSpm/$targetSpmForBeat")
    else tr("慢走 实测$displayCadenceSpm/目标$targetSpmForBeat", "Slow $displayCadenceSpm/$targetSpmForBeat", "緩歩 $displayCadenceSpm/$targetSpmForBeat")

    workoutRingView.updateDualState(fastInPhase, totalProgress, clockStr, dualBottomLabel, primaryColor, innerRingColor)
    tvNrcGiantClock.text = clockStr

    val modeTag = if (isFast) "FAST WALK" else "RECOVERY WALK"
    tvNrcGiantPhaseLabel.text = if (isFast) tr("$modeTag · 节拍器 $targetSpmForBeat SPM (SET ${local.currentSetIndex}/${local.totalSets})", "$modeTag · METRONOME $targetSpmForBeat SPM (SET ${local.currentSetIndex}/${local.totalSets})", "FAST WALK · 拍子 $targetSpmForBeat SPM (SET ${local.currentSetIndex}/${local.totalSets})") else tr("$modeTag · 节拍器 $targetSpmForBeat SPM (SET ${local.currentSetIndex}/${local.totalSets})", "$modeTag · METRONOME $targetSpmForBeat SPM (SET ${local.currentSetIndex}/${local.totalSets})", "RECOVERY WALK · 拍子 $targetSpmForBeat SPM (SET ${local.currentSetIndex}/${local.totalSets})")
    tvNrcGiantPhaseLabel.setTextColor(Color.parseColor(primaryColor))

    nrcHeroCardContainer.background = roundedRect(theme().accentSoftBg, primaryColor, dp(20), 2)
    tvProTelemetryClock.text = clockStr
    tvProTelemetryClock.setTextColor(Color.parseColor(primaryColor))

    tvProTelemetryPhase.text = tr("PRO 战术遥测\n实测步频 $displayCadenceSpm SPM (目标$targetSpmForBeat) · 步幅 ${String.format("%.2f", effectiveStrideM)}m · 心率 $hrDisplay", "PRO Telemetry\nReal $displayCadenceSpm SPM (Target $targetSpmForBeat) · Stride ${String.format("%.2f", effectiveStrideM)}m · HR $hrDisplay", "PRO テレメトリー\n実測 $displayCadenceSpm SPM (目標$targetSpmForBeat) · 歩幅 ${String.format("%.2f", effectiveStrideM)}m · 心拍 $hrDisplay")
    initializedOrNull { chronoGaugeView }?.updateState(displayCadenceSpm, realHr, clockStr, dualBottomLabel, primaryColor, innerRingColor)
    initializedOrNull { metronomePendulumView }?.updateState(targetSpmForBeat, local.phaseRemainingSec, clockStr, dualBottomLabel, primaryColor, innerRingColor)
    initializedOrNull { zenHorizonView }?.updateState(fastInPhase, displayCadenceSpm, realHr, clockStr, dualBottomLabel, primaryColor, innerRingColor)

    // Capsule index 0 is set 1. Finished sets get the slow accent, the current set the primary
    // color, and later sets the subtle background.
    for ((index, view) in setCapsuleViews.withIndex()) {
        val setIdx = index + 1
        val sbg = when {
            setIdx < local.currentSetIndex -> theme().accentSlow
            setIdx == local.currentSetIndex -> primaryColor
            else -> theme().bgSubtle
        }
        view.background = roundedRect(sbg, theme().borderHex, dp(4), 1)
    }

    val tleft = local.remainingTotalSec
    val tMin = tleft / 60
    val tSec = tleft % 60
    val quarterBannerTemplate = tr("第 %d/%d 组 · 剩余 %02d:%02d · 节拍 %d SPM · 本节实测 %d 步", "Set %d/%d · Left %02d:%02d · Beat %d SPM · %d Steps", "第 %d/%d 組 · 残り %02d:%02d · 拍子 %d SPM · 実測 %d 歩")
    // The banner is formatted with the user's locale, and its step count is the session total, not
    // a per-set count.
    val currentQuarterBanner = String.format(currentLocale.toJavaLocale(), quarterBannerTemplate, local.currentSetIndex, local.totalSets, tMin, tSec, targetSpmForBeat, sessionRealSteps)
    tvWorkoutSetInfo.text = currentQuarterBanner

    // Warm-up, cool-down and idle phases leave the badge text and color as they were.
    when (local.currentPhase) {
        IwtPhaseType.FAST_WALK -> {
            tvWorkoutPhaseBadge.text = tr("大步幅快走期 · 目标节拍 $targetSpmForBeat SPM (实测 $displayCadenceSpm SPM)", "Fast Walk Phase · Target $targetSpmForBeat SPM (Real $displayCadenceSpm SPM)", "大股速歩期 · 目標 $targetSpmForBeat SPM (実測 $displayCadenceSpm SPM)")
            tvWorkoutPhaseBadge.setTextColor(Color.parseColor(theme().accentFast))
        }
        IwtPhaseType.SLOW_WALK -> {
            tvWorkoutPhaseBadge.text = tr("慢速恢复期 · 目标节拍 $targetSpmForBeat SPM (实测 $displayCadenceSpm SPM)", "Slow Recovery Phase · Target $targetSpmForBeat SPM (Real $displayCadenceSpm SPM)", "有酸素回復期 · 目標 $targetSpmForBeat SPM (実測 $displayCadenceSpm SPM)")
            tvWorkoutPhaseBadge.setTextColor(Color.parseColor(theme().accentSlow))
        }
        IwtPhaseType.COMPLETED -> {
            tvWorkoutPhaseBadge.text = tr("${plan.totalDurationMin}分钟信州大学间歇走完成！", "${plan.totalDurationMin}-Min Shinshu IWT Completed!", "${plan.totalDurationMin}分間のインターバル速歩を完走！")
            tvWorkoutPhaseBadge.setTextColor(Color.parseColor(theme().accentFast))
        }
        else -> {}
    }
    tvMetricCadence.text = "${displayCadenceSpm} SPM"

    tvMetricStride.text = String.format("%.2f m", effectiveStrideM)
    tvMetricHr.text = hrDisplay
    tvMetricEffectiveMin.text = String.format("%.1f min", effMinDisplay)
    // The unit switches at 1000 m, so 1234.5 m shows "1.23 km" and 850 m shows "850.0 m".
    val distDisplayStr = if (effDistM >= 1000.0) String.format("%.2f km", effDistM / 1000.0) else String.format("%.1f m", effDistM)
    tvMetricDistance.text = distDisplayStr
    tvMetricCalorie.text = String.format("%.1f kcal", powerKcal)

    // Once a workout starts, climb and descent come from the session; before that, they come from
    // the totals.
    val ascentDisplay = if (hasWorkoutStarted) sessionAscentM else totalAscentM
    val descentDisplay = if (hasWorkoutStarted) sessionDescentM else totalDescentM
    // The %,d format groups digits by locale for today's steps, with session steps shown in
    // parentheses.
    tvMetricLiveSteps?.text = String.format("%,d (%d)", completedTodaySteps, sessionRealSteps)
    tvMetricLiveAscentDescent?.text = String.format("↗+%.0fm ↘-%.0fm", ascentDisplay, descentDisplay)
    tvMetricLiveElevationDelta?.text = if (hasRealAltitudeSample) String.format("%.1fm / Δ%.1fm", currentAltitudeM, computeAbsElevationDeltaM()) else tr("待测 / Δ0.0m", "Waiting / Δ0.0m", "測定待ち / Δ0.0m")

    val mets = computeLiveMets(displayCadenceSpm, effectiveStrideM)
    val vo2Val = computeEstimatedVo2Max()
    val fatG = computeSessionFatBurnGrams(powerKcal)
    val epocVal = computeSessionEpocKcal(powerKcal)
    val bmi = computeUserBmi()
    val knee = computeKneeLoadKg(displayCadenceSpm)
    val bioAgeVal = computeCardioBioAge()
    val bioAgeDiff = userAge - bioAgeVal
    // Real TRIMP is used only after a started workout passes 5 elapsed seconds. Before that, the
    // 30-minute estimate is shown.
    val trimpVal = if (hasWorkoutStarted && local.elapsedTotalSec > 5) computeRealSessionTrimp(local.elapsedTotalSec, realHr, displayCadenceSpm) else computeSession30MinTrimp()
    tvMetricMetsVo2?.text = String.format("%.1fM / %.0f", mets, vo2Val)
    tvMetricFatEpoc?.text = String.format("%.1fg / +%dk", fatG, epocVal)
    tvMetricBmiKnee?.text = String.format("%.1f / %dkg", bmi, knee)
    tvMetricGlut4?.text = if (isPostMealGlucoseMode) tr("GLUT4 +300%", "GLUT4 +300%", "GLUT4 +300%") else {
        // A minus sign means the cardio age is below the user's age. User age 50 and cardio age 45
        // show "45y (-5)".
        val sign = if (bioAgeDiff >= 0) "-" else "+"
        val absDiff = abs(bioAgeDiff)
        tr("${bioAgeVal}岁 ($sign$absDiff)", "${bioAgeVal}y ($sign$absDiff)", "${bioAgeVal}歳 ($sign$absDiff)")
    }
    tvMetricTrimp?.text = "${trimpVal} TRIMP"
    refreshAdvancedClinicalMedicineWidgets(powerKcal)
    val thr = computeKarvonenThresholds()
    // The first four threshold values are passed as the chart's zone boundaries.
    liveHrZoneDistChartView?.updateData(realHeartRateHistory, thr[0], thr[1], thr[2], thr[3])

    tvNrcGiantSpmValue.text = "$displayCadenceSpm SPM"
    tvNrcGiantHrValue.text = hrDisplay
    // The zone bar is updated only with a positive heart rate, so it keeps its last reading
    // otherwise.
    if (realHr > 0) karvonenZoneBarView.updateCurrentBpm(realHr)

    // The home ring's second progress is the active-day count over four, as in the preview.
    homeRingView.updateDualState(goalProgress, ((0..6).count { (completedDaysMask and (1 shl it)) != 0 } / 4f).coerceIn(0f, 1f), "$currentWeekAccum/$goalMins", tr("周快走(分)", "Weekly Min", "週間速歩(分)"), theme().accentFast, theme().accentSlow)
    tvHomeWeeklyMin.text = tr("本周快走 $currentWeekAccum / $goalMins 分钟", "Weekly Fast Walk: $currentWeekAccum / $goalMins min", "今週の速歩 $currentWeekAccum / $goalMins 分")

    // 显示当前姿态提示的标题与语音文案
    local.activePostureCue?.let { c ->
        tvLiveVoiceCueTitle.text = localizedCueTitle(c)
        // With no active cue, both cue views keep their previous text.
        tvLiveVoiceCueBody.text = localizedCueVoice(c)
    }
}
