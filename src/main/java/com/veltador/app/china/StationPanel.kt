/*
 * The home screen's tool cards: the training-station panel (station chips, segment
 * steppers, reset, start/stop, manual pause and the instant voice button), the virtual track
 * odometer, the staged clinical programme (stages unlocked by fast-walk minutes, the current one
 * breathing), the external music apps and the button that opens the in-app manual. The station
 * and odometer clicks go through the listener classes beside MainActivity to its companion
 * handlers, which call the functions here with the boxes those listeners captured.
 */
package com.veltador.app.china

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.veltador.engine.WalkingEngineServiceImpl
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** One station: target seconds, target cadence, whether it is a fast phase, and its four EQ levels (0-100). */
internal class StationPreset(val name: String, val targetSec: Int, val spm: Int, val fast: Boolean, val eq: IntArray)

/** The four stations of the active plan: warm-up, fast walk, slow walk, cool-down. */
internal fun MainActivity.stationPresets(): List<StationPreset> {
    val p = activeTrainingPlan
    return listOf(
        StationPreset(tr("热身", "Warm-up", "ウォームアップ"), p.warmUpSec.takeIf { it > 0 } ?: 180, p.slowSpm - 10, false, intArrayOf(40, 30, 30, 80)),
        StationPreset(tr("快走", "Fast walk", "速歩"), p.fastSec, p.fastSpm, true, intArrayOf(90, 80, 85, 20)),
        StationPreset(tr("慢走", "Slow walk", "ゆっくり歩き"), p.slowSec, p.slowSpm, false, intArrayOf(55, 50, 45, 70)),
        StationPreset(tr("放松", "Cool-down", "クールダウン"), p.coolDownSec.takeIf { it > 0 } ?: 180, p.slowSpm - 15, false, intArrayOf(30, 25, 20, 90)),
    )
}

/**
 * The station clock in milliseconds as an Int, as the listeners' IntRef boxes hold it. It wraps
 * after ~24.8 days of uptime; differences taken in Int arithmetic stay right across the wrap.
 */
internal fun stationNowMs(): Int = SystemClock.elapsedRealtime().toInt()

/** Seconds as mm:ss. */
private fun mmss(sec: Int): String = String.format("%02d:%02d", sec.coerceAtLeast(0) / 60, sec.coerceAtLeast(0) % 60)

/** Sets the four EQ bars of [eq] to [levels] (0-100) scaled by [scale]. */
internal fun drawStationEq(eq: LinearLayout, levels: IntArray, scale: Float = 1f) {
    val full = eq.layoutParams?.height?.takeIf { it > 0 } ?: (48 * eq.resources.displayMetrics.density).roundToInt()
    for (i in 0 until minOf(eq.childCount, levels.size)) {
        val bar = eq.getChildAt(i)
        bar.layoutParams = bar.layoutParams.apply { height = (full * levels[i].coerceIn(4, 100) / 100f * scale).roundToInt() }
    }
    eq.requestLayout()
}

/** Speaks [text] now through the media voice service in the current language. */
internal fun MainActivity.speakStationAnnouncement(text: String) =
    mediaVoiceService.speakImmediateVoiceAnnouncement(text, currentLocale.tag)

/**
 * Station selection (StationSelectClickListener): takes the station's target, name, EQ levels and
 * hint, builds the station's ticker into [runnableRef] (restarting the stage when a run is live),
 * clears the cadence and instant-voice guards and arms the pause and instant voice buttons.
 */
internal fun selectStation(
    stationTargetSec: Ref.IntRef, index: Int, stationNames: List<String>, stationEq: LinearLayout, stageLabel: TextView,
    stageStartMs: Ref.IntRef, stepHint: TextView, activity: MainActivity, cadencePrefsApplied: Ref.BooleanRef,
    eqSeg0: Ref.IntRef, eqSeg1: Ref.IntRef, eqSeg2: Ref.IntRef, eqSeg3: Ref.IntRef, instantActionGuard: Ref.BooleanRef,
    runnableRef: Ref.ObjectRef<Runnable>, hasRun: Ref.BooleanRef, manualPauseBtn: Button, speechEnabled: Boolean, runInstantTtsBtn: Button,
) {
    val preset = activity.stationPresets()[index]
    stationTargetSec.element = preset.targetSec
    stageLabel.text = stationNames[index]
    eqSeg0.element = preset.eq[0]; eqSeg1.element = preset.eq[1]; eqSeg2.element = preset.eq[2]; eqSeg3.element = preset.eq[3]
    drawStationEq(stationEq, preset.eq)
    stepHint.text = activity.tr("目标 ${preset.spm} SPM · ${mmss(preset.targetSec)}", "Target ${preset.spm} SPM · ${mmss(preset.targetSec)}", "目標 ${preset.spm} SPM · ${mmss(preset.targetSec)}")
    cadencePrefsApplied.element = false
    instantActionGuard.element = false
    stationEq.removeCallbacks(runnableRef.element)
    val done = activity.tr("${stationNames[index]} 完成", "${stationNames[index]} done", "${stationNames[index]} 完了")
    // Ticks once a second while the run is live: remaining time, pulsing EQ, completion.
    val ticker = object : Runnable {
        override fun run() {
            if (!hasRun.element) return
            val elapsedSec = (stationNowMs() - stageStartMs.element) / 1000
            val levels = intArrayOf(eqSeg0.element, eqSeg1.element, eqSeg2.element, eqSeg3.element)
            if (elapsedSec >= stationTargetSec.element) {
                hasRun.element = false
                manualPauseBtn.isEnabled = false
                stepHint.text = done
                drawStationEq(stationEq, levels)
                if (speechEnabled) activity.speakStationAnnouncement(done)
                return
            }
            stepHint.text = "${mmss(elapsedSec)} / ${mmss(stationTargetSec.element)}"
            drawStationEq(stationEq, levels, if (elapsedSec % 2 == 0) 1f else 0.8f)
            stationEq.postDelayed(this, 1000L)
        }
    }
    runnableRef.element = ticker
    if (hasRun.element) {
        stageStartMs.element = stationNowMs()
        stationEq.post(ticker)
    }
    manualPauseBtn.isEnabled = hasRun.element
    runInstantTtsBtn.isEnabled = speechEnabled
    runInstantTtsBtn.setOnClickListener {
        if (instantActionGuard.element) return@setOnClickListener
        instantActionGuard.element = true
        activity.speakStationAnnouncement("${stationNames[index]} · ${stepHint.text}")
        runInstantTtsBtn.postDelayed({ instantActionGuard.element = false }, 1500L)
    }
}

/**
 * A segment stepper (FastSegmentPlus/MinusClickListener, SlowSegmentPlus/MinusClickListener): logs
 * ([delta] = 1) or removes ([delta] = -1) one segment of [segSec] seconds at [mets], unless a run
 * is open. [runStartMs] (adding only) and [pauseAtMs] are cleared: the logged run is closed.
 */
internal fun stepStationSegment(
    delta: Int, mets: Double, stationStep: Ref.IntRef, segSec: Int, segments: Ref.IntRef, kcal: Ref.IntRef,
    blockedByRide: Ref.BooleanRef, activity: MainActivity, label: TextView, pauseAtMs: Ref.IntRef, runStartMs: Ref.IntRef?,
) {
    if (blockedByRide.element) {
        label.text = activity.tr("训练进行中，结束后再调整", "Run in progress: stop it to adjust", "実行中です。終了してから調整してください")
        return
    }
    if (delta < 0 && stationStep.element <= 0) return
    val segKcal = (mets * activity.userProfile.weightKg * segSec / 3600.0).roundToInt()
    stationStep.element += delta
    segments.element = (segments.element + delta).coerceAtLeast(0)
    kcal.element = (kcal.element + delta * segKcal).coerceAtLeast(0)
    pauseAtMs.element = 0
    runStartMs?.element = 0
    label.text = stationTotalsText(activity, segments.element, kcal.element)
}

/** The segments-and-kcal line of the panel. */
internal fun stationTotalsText(activity: MainActivity, segments: Int, kcal: Int): String =
    activity.tr("已记录 $segments 段 · $kcal kcal", "$segments segments · $kcal kcal", "$segments 区間 · $kcal kcal")

/** METs of a logged fast-walk segment (Shinshu fast walking, ~70 % VO2peak) and of a slow one. */
internal const val STATION_FAST_METS = 5.0
internal const val STATION_SLOW_METS = 3.0

/**
 * Start or stop (StationStartStopClickListener). Start needs a selected station ([label] one of
 * [items]): it opens the run ([flag]) and the ticker ([flag2] and [holder]) from now ([index6]),
 * applies the station cadence to the plan once ([flag3]) and announces the station when speech is
 * on; stop closes the run and shows the time it lasted.
 */
internal fun startStopStation(
    flag: Ref.BooleanRef, items: List<*>, container: LinearLayout, label: TextView, count: Ref.IntRef, valueLabel: TextView,
    activity: MainActivity, flag2: Ref.BooleanRef, index2: Ref.IntRef, index3: Ref.IntRef, index4: Ref.IntRef, index5: Ref.IntRef,
    flag3: Ref.BooleanRef, holder: Ref.ObjectRef<*>, index6: Ref.IntRef, startButton: Button, enabled: Boolean, stopButton: Button, view: View,
) {
    val ticker = holder.element as? Runnable
    if (view === stopButton) {
        if (!flag.element) return
        flag.element = false
        flag2.element = false
        ticker?.let { container.removeCallbacks(it) }
        startButton.isEnabled = true
        stopButton.isEnabled = false
        val sec = (stationNowMs() - index6.element) / 1000
        valueLabel.text = activity.tr("已结束 ${mmss(sec)}", "Stopped at ${mmss(sec)}", "終了 ${mmss(sec)}")
        return
    }
    if (flag.element) return
    val idx = items.indexOf(label.text.toString())
    if (idx < 0) {
        valueLabel.text = activity.tr("请先选择站点", "Pick a station first", "先にステーションを選んでください")
        return
    }
    flag.element = true
    flag2.element = true
    index6.element = stationNowMs()
    if (!flag3.element) {
        val preset = activity.stationPresets()[idx]
        if (preset.fast) activity.currentCustomSpm = preset.spm else activity.currentSlowSpm = preset.spm
        flag3.element = true
    }
    drawStationEq(container, intArrayOf(index2.element, index3.element, index4.element, index5.element))
    valueLabel.text = activity.tr("进行中 · 目标 ${mmss(count.element)}", "Running · target ${mmss(count.element)}", "実行中 · 目標 ${mmss(count.element)}")
    startButton.isEnabled = false
    stopButton.isEnabled = true
    ticker?.let { container.removeCallbacks(it); container.post(it) }
    val name = label.text.toString()
    if (enabled) activity.speakStationAnnouncement(activity.tr("开始$name，目标 ${count.element / 60} 分钟", "Start $name, ${count.element / 60} minutes", "$name 開始、${count.element / 60} 分"))
}

/** Reset (StationResetClickListener): clears both segment counts and the totals unless a run is open. */
internal fun resetStation(flag: Ref.BooleanRef, activity: MainActivity, index1: Ref.IntRef, index2: Ref.IntRef, label: TextView, index3: Ref.IntRef, index4: Ref.IntRef) {
    if (flag.element) return
    index1.element = 0; index2.element = 0; index3.element = 0; index4.element = 0
    label.text = stationTotalsText(activity, 0, 0)
}

/** A card with a title line. */
private fun MainActivity.toolCard(title: String): LinearLayout = card().apply { addView(label(title, 16f, bold = true)) }

/** Adds the station panel, the virtual track, the clinical stages, the music apps and the manual button to [column]. */
internal fun MainActivity.appendStationAndToolCards(column: LinearLayout) {
    listOf(buildStationPanel(), buildVirtualTrackCard(), buildClinicalStagesCard().also { clinicalStagesCard = it }, buildMusicAppsCard(), buildManualEntryCard()).forEach {
        column.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }
}

/** The station panel: chips, stage label, EQ bars, hint, timer, run buttons, steppers and totals. */
private fun MainActivity.buildStationPanel(): LinearLayout {
    val t = theme()
    val presets = stationPresets()
    val names = presets.map { it.name }
    val card = toolCard(tr("训练站点", "Training Stations", "トレーニングステーション"))
    val stationTargetSec = Ref.IntRef()
    val stageStartMs = Ref.IntRef()
    val pauseAtMs = Ref.IntRef()
    val eq = Array(4) { Ref.IntRef() }
    val cadencePrefsApplied = Ref.BooleanRef()
    val instantActionGuard = Ref.BooleanRef()
    val hasRun = Ref.BooleanRef()
    val blockedByRide = Ref.BooleanRef()
    val runnableRef = Ref.ObjectRef<Runnable>().apply { element = Runnable { } }
    val fastCount = Ref.IntRef()
    val slowCount = Ref.IntRef()
    val segments = Ref.IntRef()
    val kcal = Ref.IntRef()
    val speechEnabled = WalkingEngineServiceImpl.isVoiceCoachingEnabled

    val stageLabel = label(tr("未选择站点", "No station", "未選択"), 15f, t.accentFast, bold = true)
    val stepHint = label("", 13f, t.textSecondary)
    val timerLabel = label("", 13f, t.accentSlow)
    val totalsLabel = label(stationTotalsText(this, 0, 0), 13f, t.textSecondary)
    val stationEq = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.BOTTOM }
    listOf(t.accentFast, t.accentSlow, "#A78BFA", "#34D399").forEach { c ->
        stationEq.addView(View(this).apply { setBackgroundColor(Color.parseColor(c)) }, LinearLayout.LayoutParams(0, dp(4), 1f).apply { marginEnd = dp(6) })
    }
    val startBtn = button(tr("▶ 开始", "▶ Start", "▶ 開始"), t.accentFast)
    val pauseBtn = button(tr("⏸ 暂停", "⏸ Pause", "⏸ 一時停止")).apply { isEnabled = false }
    val stopBtn = button(tr("■ 结束", "■ Stop", "■ 終了"), t.bgSubtle).apply { isEnabled = false }
    val ttsBtn = button(tr("🔊 播报", "🔊 Announce", "🔊 読み上げ")).apply { isEnabled = false }

    val chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    names.indices.forEach { i ->
        chips.addView(button(names[i]).apply {
            setOnClickListener(StationSelectClickListener(stationTargetSec, i, names, stationEq, stageLabel, stageStartMs, stepHint, this@buildStationPanel,
                cadencePrefsApplied, eq[0], eq[1], eq[2], eq[3], instantActionGuard, runnableRef, hasRun, pauseBtn, speechEnabled, ttsBtn))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    val startStop = StationStartStopClickListener(blockedByRide, names, stationEq, stageLabel, stationTargetSec, timerLabel, this, hasRun,
        eq[0], eq[1], eq[2], eq[3], cadencePrefsApplied, runnableRef, stageStartMs, startBtn, speechEnabled, stopBtn)
    startBtn.setOnClickListener(startStop)
    stopBtn.setOnClickListener(startStop)
    // Manual pause keeps the run open and shifts the stage start by the paused time on resume.
    pauseBtn.setOnClickListener {
        if (!blockedByRide.element) return@setOnClickListener
        if (hasRun.element) {
            hasRun.element = false
            pauseAtMs.element = stationNowMs()
            stationEq.removeCallbacks(runnableRef.element)
            pauseBtn.text = tr("▶ 继续", "▶ Resume", "▶ 再開")
        } else {
            stageStartMs.element += stationNowMs() - pauseAtMs.element
            pauseAtMs.element = 0
            hasRun.element = true
            stationEq.post(runnableRef.element)
            pauseBtn.text = tr("⏸ 暂停", "⏸ Pause", "⏸ 一時停止")
        }
    }
    val plan = activeTrainingPlan
    val fastPlus = button(tr("快走 +1", "Fast +1", "速歩 +1")).apply {
        setOnClickListener(FastSegmentPlusClickListener(fastCount, plan.fastSec, segments, kcal, blockedByRide, this@buildStationPanel, totalsLabel, pauseAtMs, stageStartMs))
    }
    val fastMinus = button(tr("快走 −1", "Fast −1", "速歩 −1")).apply {
        setOnClickListener(FastSegmentMinusClickListener(fastCount, plan.fastSec, blockedByRide, this@buildStationPanel, segments, kcal, totalsLabel, pauseAtMs))
    }
    val slowPlus = button(tr("慢走 +1", "Slow +1", "ゆっくり +1")).apply {
        setOnClickListener(SlowSegmentPlusClickListener(slowCount, plan.slowSec, segments, blockedByRide, this@buildStationPanel, kcal, pauseAtMs, totalsLabel, stageStartMs))
    }
    val slowMinus = button(tr("慢走 −1", "Slow −1", "ゆっくり −1")).apply {
        setOnClickListener(SlowSegmentMinusClickListener(slowCount, plan.slowSec, blockedByRide, this@buildStationPanel, segments, totalsLabel, kcal, pauseAtMs))
    }
    val reset = button(tr("清零", "Reset", "リセット")).apply {
        setOnClickListener(StationResetClickListener(blockedByRide, this@buildStationPanel, fastCount, slowCount, totalsLabel, segments, kcal))
    }
    card.addView(chips)
    card.addView(stageLabel)
    card.addView(stationEq, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
    card.addView(stepHint)
    card.addView(timerLabel)
    card.addView(row(startBtn, pauseBtn, stopBtn, ttsBtn))
    card.addView(row(fastPlus, fastMinus, slowPlus, slowMinus, reset))
    card.addView(totalsLabel)
    return card
}

/**
 * The track of the odometer card: [numNodes] nodes, those up to [curNodeIdx] reached, and a
 * marker [animT] percent of the way to the next node while it moves towards [animToForward].
 */
internal class VirtualTrackView(
    context: Context,
    private val numNodes: Ref.IntRef,
    private val curNodeIdx: Ref.IntRef,
    private val animToForward: Ref.IntRef,
    private val animT: Ref.IntRef,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val n = numNodes.element.coerceAtLeast(2)
        val r = height / 4f
        val gap = (width - 2 * r) / (n - 1)
        val y = height / 2f
        paint.strokeWidth = r / 2
        paint.color = Color.parseColor("#334155")
        canvas.drawLine(r, y, width - r, y, paint)
        for (i in 0 until n) {
            paint.color = Color.parseColor(if (i <= curNodeIdx.element) "#22D3EE" else "#475569")
            canvas.drawCircle(r + gap * i, y, r, paint)
        }
        if (animToForward.element > curNodeIdx.element) {
            paint.color = Color.parseColor("#F97316")
            canvas.drawCircle(r + gap * (curNodeIdx.element + animT.element / 100f), y, r * 0.8f, paint)
        }
    }
}

/**
 * The odometer click (TrackOdometerClickListener): without a started workout it asks for warm-up;
 * otherwise the distance walked sets the node to reach, the odometer text shows it, and the
 * marker moves node by node (20 % a frame) until it gets there.
 */
internal fun advanceVirtualTrack(
    onRequestWarmup: Function0<Unit>, frame: Ref.IntRef, numNodes: Ref.IntRef, curNodeIdx: Ref.IntRef, animToForward: Ref.IntRef,
    animT: Ref.IntRef, activity: MainActivity, trackTargetM: Ref.IntRef, basePaceSec: Ref.IntRef, tvOdometer: TextView,
    nodeDistM: Ref.IntRef, v: View?,
) {
    if (!activity.hasWorkoutStarted) {
        onRequestWarmup.invoke()
        return
    }
    val walkedM = maxOf(activity.sessionGpsDistanceM, activity.sessionRealSteps * activity.computeTargetStrideMeters())
    val wasMoving = animToForward.element > curNodeIdx.element
    animToForward.element = (walkedM / nodeDistM.element.coerceAtLeast(1)).toInt().coerceIn(0, numNodes.element - 1)
    val leftSec = ((trackTargetM.element - walkedM).coerceAtLeast(0.0) / 1000.0 * basePaceSec.element).roundToInt()
    tvOdometer.text = activity.tr(
        String.format("%.2f / %.2f km · 节点 %d/%d · 剩余约 %s", walkedM / 1000.0, trackTargetM.element / 1000.0, animToForward.element + 1, numNodes.element, mmss(leftSec)),
        String.format("%.2f / %.2f km · node %d/%d · ~%s left", walkedM / 1000.0, trackTargetM.element / 1000.0, animToForward.element + 1, numNodes.element, mmss(leftSec)),
        String.format("%.2f / %.2f km · ノード %d/%d · 残り約 %s", walkedM / 1000.0, trackTargetM.element / 1000.0, animToForward.element + 1, numNodes.element, mmss(leftSec)),
    )
    if (wasMoving || animToForward.element <= curNodeIdx.element) return
    tvOdometer.post(object : Runnable {
        override fun run() {
            frame.element++
            animT.element += 20
            if (animT.element >= 100) {
                animT.element = 0
                curNodeIdx.element++
            }
            v?.invalidate()
            if (curNodeIdx.element < animToForward.element) tvOdometer.postDelayed(this, 16L)
        }
    })
}

/** The virtual track card: a 2 km track of 9 nodes 250 m apart, paced at the plan's fast cadence, and its odometer. */
private fun MainActivity.buildVirtualTrackCard(): LinearLayout {
    val card = toolCard(tr("虚拟赛道", "Virtual Track", "バーチャルトラック"))
    val numNodes = Ref.IntRef().apply { element = 9 }
    val nodeDistM = Ref.IntRef().apply { element = 250 }
    val trackTargetM = Ref.IntRef().apply { element = (numNodes.element - 1) * nodeDistM.element }
    val basePaceSec = Ref.IntRef().apply { element = (60_000.0 / (activeTrainingPlan.fastSpm * computeTargetStrideMeters())).roundToInt() }
    val frame = Ref.IntRef(); val curNodeIdx = Ref.IntRef(); val animToForward = Ref.IntRef(); val animT = Ref.IntRef()
    val tvOdometer = label(tr("轻触赛道推进里程", "Tap the track to advance", "トラックをタップして前進"), 13f, theme().textSecondary)
    val track = VirtualTrackView(this, numNodes, curNodeIdx, animToForward, animT).apply { contentDescription = tr("赛道", "Track", "トラック") }
    val warmup = object : Function0<Unit> {
        override fun invoke() {
            Toast.makeText(this@buildVirtualTrackCard, tr("请先开始热身步行，再推进虚拟赛道", "Start your warm-up walk first, then advance the track", "まずウォームアップ歩行を開始してください"), Toast.LENGTH_SHORT).show()
        }
    }
    track.setOnClickListener(TrackOdometerClickListener(warmup, frame, numNodes, curNodeIdx, animToForward, animT, this, trackTargetM, basePaceSec, tvOdometer, nodeDistM))
    card.addView(track, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)))
    card.addView(tvOdometer)
    return card
}

/** The staged programme: each stage opens at its total of fast-walk minutes. */
internal fun MainActivity.clinicalStages(): List<ClinicalStageSpec> = listOf(
    ClinicalStageSpec(tr("第1阶段 · 适应", "Stage 1 · Adapt", "第1段階 · 適応"), tr("每周 3 次 3+3 间歇快走", "3+3 intervals three times a week", "週3回の3+3インターバル速歩"), 0),
    ClinicalStageSpec(tr("第2阶段 · 巩固", "Stage 2 · Build", "第2段階 · 定着"), tr("每周快走 60 分钟", "60 fast-walk minutes a week", "週60分の速歩"), 60),
    ClinicalStageSpec(tr("第3阶段 · 提升", "Stage 3 · Improve", "第3段階 · 向上"), tr("每周快走 90 分钟，配合心率区间", "90 fast-walk minutes a week in your HR zone", "心拍ゾーンで週90分の速歩"), 240),
    ClinicalStageSpec(tr("第4阶段 · 维持", "Stage 4 · Maintain", "第4段階 · 維持"), tr("长期保持每周 120 分钟", "Keep 120 minutes a week", "週120分を維持"), 600),
)

/** Swaps the shown staged programme card for one counted from the current saved sessions. */
internal fun MainActivity.refreshClinicalStagesCard() {
    val old = clinicalStagesCard ?: return
    val parent = old.parent as ViewGroup
    clinicalStagesCard = buildClinicalStagesCard().also { parent.addView(it, parent.indexOfChild(old), old.layoutParams) }
    parent.removeView(old)
}

/** The staged programme card: stages open by total fast-walk minutes of the saved sessions; the current one breathes. */
private fun MainActivity.buildClinicalStagesCard(): LinearLayout {
    val fastMin = savedWorkoutSessions.sumOf { it.effectiveFastWalkSec } / 60
    val card = toolCard(tr("分阶段方案 · 累计快走 $fastMin 分钟", "Staged programme · $fastMin fast-walk min", "段階プログラム · 速歩累計 $fastMin 分"))
    val stages = clinicalStages()
    val current = stages.indexOfLast { fastMin >= it.reqFastMin }
    stages.forEachIndexed { i, s ->
        val open = fastMin >= s.reqFastMin
        val row = label((if (open) "🔓 " else "🔒 ") + "${s.title} — ${s.desc}" + if (open) "" else tr(" (需 ${s.reqFastMin} 分钟)", " (needs ${s.reqFastMin} min)", " (${s.reqFastMin} 分必要)"),
            13f, if (open) theme().textPrimary else theme().textSecondary)
        if (i == current) {
            val animator = ValueAnimator.ofFloat(1f, 0.45f).apply {
                duration = 1400L
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { row.alpha = it.animatedValue as Float }
            }
            row.addOnAttachStateChangeListener(BreathingHighlightAttachListener(animator))
        }
        card.addView(row)
    }
    return card
}

/** External music apps the user can open beside a workout. */
internal val musicAppCandidates = listOf(
    MusicAppCandidate("QQ音乐", "QQ Music", "QQ音楽", "com.tencent.qqmusic"),
    MusicAppCandidate("网易云音乐", "NetEase Music", "NetEase Music", "com.netease.cloudmusic"),
    MusicAppCandidate("酷狗音乐", "Kugou Music", "Kugou Music", "com.kugou.android"),
    MusicAppCandidate("Spotify", "Spotify", "Spotify", "com.spotify.music"),
)

/** The music apps card: each app opens when installed, else a toast says it is not. */
private fun MainActivity.buildMusicAppsCard(): LinearLayout {
    val card = toolCard(tr("音乐应用", "Music Apps", "音楽アプリ"))
    val apps = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    musicAppCandidates.forEach { m ->
        val name = tr(m.nameZh, m.nameEn, m.nameJa)
        apps.addView(button(name).apply {
            setOnClickListener {
                val launch = packageManager.getLaunchIntentForPackage(m.pkg)
                if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                else Toast.makeText(this@buildMusicAppsCard, tr("未安装$name", "$name is not installed", "${name}は未インストールです"), Toast.LENGTH_SHORT).show()
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    card.addView(apps)
    return card
}

/** The help card with the button that opens the manual. */
private fun MainActivity.buildManualEntryCard(): LinearLayout = toolCard(tr("帮助", "Help", "ヘルプ")).apply {
    addView(button(tr("📖 使用手册", "📖 User Manual", "📖 取扱説明書")).apply { setOnClickListener { showAppUserManualDialog() } })
}
