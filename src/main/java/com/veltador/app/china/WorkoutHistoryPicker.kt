/*
 * The workout history picker and the workout session replay dialog. The picker lists the saved
 * sessions (MainActivity.savedWorkoutSessions) on a mode wheel, one entry per session, and on a
 * terrain wheel by the terrain each session climbed; picking an entry
 * (WorkoutHistoryPickClickListener -> onWorkoutHistoryPickClick) or refreshing it
 * (WorkoutHistoryRefreshClickListener -> onWorkoutHistoryRefreshClick) draws its track, altitude,
 * heart-rate and cadence/pace charts with the heart-rate info and analysis texts. The replay dialog
 * plays a session back through runReplayAutoPlay, scrubs it with WorkoutReplaySeekBarListener and
 * draws every frame on the same four charts. The file also holds the chart drawing these views
 * share, and the saved record a stopped workout leaves with its samples.
 */
package com.veltador.app.china

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.engine.WorkoutSettlementUiAdapter
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ─── Chart drawing shared by the four session charts ───────────────────────────────────────

/** The plot area of a chart view: a margin all round and room for the caption on top. */
private fun View.plotArea(): RectF {
    val pad = 6f * resources.displayMetrics.density
    return RectF(pad, pad * 3.2f, width - pad, height - pad)
}

/** The value of [values] under the replay [cursor] (0..1), or the last value when [cursor] is negative. */
internal fun seriesValueAt(values: List<Float>, cursor: Float): Float? =
    if (values.isEmpty()) null else values[if (cursor < 0f) values.lastIndex else ((values.size - 1) * cursor.coerceAtMost(1f)).roundToInt()]

/**
 * Draws [values] across the plot area scaled to their own range ([invert] puts low values on
 * top). With a [cursor] (0..1) the samples after it are dimmed and a vertical line with a dot
 * marks it.
 */
internal fun drawReplaySeries(canvas: Canvas, view: View, values: List<Float>, color: Int, cursor: Float, invert: Boolean = false) {
    val area = view.plotArea()
    if (values.isEmpty() || area.width() <= 0f || area.height() <= 0f) return
    val density = view.resources.displayMetrics.density
    val lo = values.min()
    val span = (values.max() - lo).coerceAtLeast(1f)
    fun x(i: Int) = if (values.size == 1) area.left else area.left + area.width() * i / (values.size - 1)
    fun y(v: Float) = if (invert) area.top + (v - lo) / span * area.height() else area.bottom - (v - lo) / span * area.height()
    val cut = if (cursor >= 0f) cursor.coerceAtMost(1f) * (values.size - 1) else values.size - 1f
    val bright = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = 2.2f * density; strokeCap = Paint.Cap.ROUND }
    val dim = Paint(bright).apply { alpha = 70 }
    if (values.size == 1) canvas.drawCircle(x(0), y(values[0]), 3f * density, bright)
    for (i in 0 until values.size - 1) canvas.drawLine(x(i), y(values[i]), x(i + 1), y(values[i + 1]), if (i + 1 <= cut) bright else dim)
    if (cursor < 0f) return
    val cx = area.left + area.width() * cursor.coerceAtMost(1f)
    canvas.drawLine(cx, area.top, cx, area.bottom, Paint().apply { this.color = Color.argb(150, 255, 255, 255); strokeWidth = density })
    canvas.drawCircle(cx, y(seriesValueAt(values, cursor)!!), 3.5f * density, Paint(bright).apply { style = Paint.Style.FILL })
}

/** Draws [markers] of a series of [count] samples as dashed vertical lines with their labels. */
internal fun drawChartMarkers(canvas: Canvas, view: View, markers: List<ChartVerticalEventMarker>, count: Int) {
    val area = view.plotArea()
    if (count < 2 || area.width() <= 0f) return
    val density = view.resources.displayMetrics.density
    val line = Paint().apply { color = Color.argb(140, 250, 204, 21); strokeWidth = density; pathEffect = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f) }
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 250, 204, 21); textSize = 9f * density }
    markers.filter { it.sampleIndex in 0 until count }.forEach { m ->
        val x = area.left + area.width() * m.sampleIndex / (count - 1)
        canvas.drawLine(x, area.top, x, area.bottom, line)
        canvas.drawText(m.label, x + 2 * density, area.top + text.textSize, text)
    }
}

/** Writes [text] in the caption row at the top left of a chart. */
internal fun drawChartCaption(canvas: Canvas, view: View, text: String) {
    val density = view.resources.displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CBD5E1"); textSize = 11f * density; typeface = Typeface.DEFAULT_BOLD }
    canvas.drawText(text, 6f * density, 14f * density, paint)
}

/**
 * Gives the four charts one session: its track, altitude (with markers), heart rate (with
 * markers) and cadence with pace from the mean stride, each with its cursor at [ratio] (negative:
 * none).
 */
internal fun showSessionSamplesOnCharts(
    record: SavedWorkoutSessionRecord, trackPoints: List<TaggedGpsTrackPoint>, altSamples: List<Float>, hrSamples: List<Int>,
    cadSamples: List<Int>, ratio: Float, trackView: MainActivity.LiveTrajectoryCanvasView,
    elevView: MainActivity.ElevationProfileCanvasView, hrView: MainActivity.HeartRateWaveformView,
    cadPaceView: MainActivity.CadencePaceDualChartView,
) {
    trackView.points = trackPoints
    trackView.cursorFraction = ratio
    trackView.invalidate()
    elevView.samples = altSamples
    elevView.markers = record.altitudeMarkers
    elevView.cursorFraction = ratio
    elevView.invalidate()
    hrView.markers = record.heartRateMarkers
    hrView.cursorFraction = ratio
    hrView.setSamples(hrSamples)
    cadPaceView.cadenceSamples = cadSamples
    cadPaceView.strideMeters = if (record.sessionSteps > 0) record.fusedDistanceMeters / record.sessionSteps else 0.0
    cadPaceView.cursorFraction = ratio
    cadPaceView.invalidate()
}

// ─── The saved record of a stopped workout ─────────────────────────────────────────────────

/**
 * Puts the record of the session [settlement] ends into the saved list before it is settled,
 * with the samples the session left: track points, altitude and cadence of the engine's recorded
 * trajectory, and the heart-rate history with its pause/resume/stop markers. The settlement
 * adapter then reconciles this record instead of inserting a bare one.
 */
internal fun MainActivity.addSavedRecordWithSessionSamples(settlement: AuthoritativeWorkoutSettlement) {
    if (savedWorkoutSessions.any { it.sessionId == settlement.sessionId }) return
    val points = settlement.recordedTrajectoryPoints
    val alt = points.map { it.altitudeMeters.toFloat() }
    val cad = points.map { it.cadenceSpm }
    val walkingCad = cad.filter { it > 0 }
    val hr = realHeartRateHistory.toList()
    savedWorkoutSessions.add(0, WorkoutSettlementUiAdapter.buildSavedRecordFromSettlement(
        settlement, timestampLabel = "", totalDurationSec = settlement.finalSnapshot.elapsedTotalSec + sessionPausedDurationSec,
        pausedDurationSec = sessionPausedDurationSec, estimatedStrideDistanceMeters = settlement.totalDistanceMeters,
        descentMeters = sessionDescentM, maxAltMeters = alt.maxOrNull()?.toDouble() ?: 0.0, minAltMeters = alt.minOrNull()?.toDouble() ?: 0.0,
        avgCadenceSpm = if (walkingCad.isEmpty()) 0 else walkingCad.average().roundToInt(),
        avgHeartRateBpm = if (hr.isEmpty()) 0 else hr.average().roundToInt(), maxHeartRateBpm = maxOf(peakWorkoutHeartRateBpm, hr.maxOrNull() ?: 0),
        hrr60DropBpm = measuredHrr60DropBpm, gaitCvPct = 0f, stepSourceMode = if (isBleWearableStepConnected) 1 else 0,
        // Points without a valid origin carry no position; state 1 as the engine's Room mapping tags them.
        trackPoints = points.filter { it.hasValidOrigin }.map { TaggedGpsTrackPoint(it.latitudeWgs84, it.longitudeWgs84, 1, it.timestampMs) },
        altitudeSamples = alt, altitudeMarkers = emptyList(), heartRateSamples = hr, heartRateMarkers = liveHeartRateEventMarkers.toList(),
        planTitle = activeTrainingPlan.titleZh, cadenceSamples = cad, aerobicDecouplingPct = 0f, eq6MwdMeters = 0,
        persistenceState = WorkoutSavePersistenceState.PENDING_SAVE, lastSaveFailureReason = null, reconciliationConflictReason = null,
    ))
}

// ─── Small view builders of the two dialogs ────────────────────────────────────────────────

private fun MainActivity.dialogRow(vararg views: View): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(4) }) }
}

private fun MainActivity.addChart(column: LinearLayout, chart: View, heightDp: Int) {
    chart.background = roundedRect(theme().bg, theme().accentSoftBg, dp(10), 1)
    column.addView(chart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)).apply { topMargin = dp(6) })
}

/** Shows [column] as a full-width dialog, scrolling when taller than the screen. */
private fun MainActivity.showColumnDialog(dialog: Dialog, column: LinearLayout) {
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    column.background = roundedRect(theme().card, theme().borderHex, dp(16), 1)
    column.setPadding(dp(12), dp(12), dp(12), dp(12))
    dialog.setContentView(ScrollView(this).apply { addView(column) })
    dialog.show()
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** Colours a wheel chip as picked or not. */
private fun MainActivity.styleChip(chip: View, picked: Boolean) {
    chip.background = roundedRect(if (picked) theme().accentFast else theme().accentSoftBg, theme().borderHex, dp(12), 1)
}

// ─── History picker ────────────────────────────────────────────────────────────────────────

/** Terrain class of a session by its climb per km: 0 flat (< 10 m), 1 rolling (< 30 m), 2 hilly. */
private fun terrainClassOf(record: SavedWorkoutSessionRecord): Int {
    val perKm = if (record.fusedDistanceMeters > 0.0) record.ascentMeters / (record.fusedDistanceMeters / 1000.0) else 0.0
    return when {
        perKm < 10.0 -> 0
        perKm < 30.0 -> 1
        else -> 2
    }
}

/**
 * Opens the history picker over the saved sessions (newest first): the mode wheel has one entry
 * per session (time, active minutes, step source), the terrain wheel one chip per terrain class
 * that picks the newest session on it, the seek bar moves through the entries, the refresh button
 * redraws the picked entry from the saved list and the replay button opens its replay. The newest
 * entry is picked on opening.
 */
internal fun MainActivity.showWorkoutHistoryPickerDialog() {
    val t = theme()
    val dialog = Dialog(this)
    val column = LinearLayout(this)
    column.orientation = LinearLayout.VERTICAL
    column.addView(label(tr("训练历史", "Workout History", "トレーニング履歴"), 18f, bold = true))
    val sessions = savedWorkoutSessions.toList()
    val close = button(tr("关闭", "Close", "閉じる"), t.bgSubtle).apply { setOnClickListener { dialog.dismiss() } }
    if (sessions.isEmpty()) {
        column.addView(label(tr("暂无记录", "No saved workouts yet", "記録はまだありません"), 14f, t.textSecondary))
        column.addView(close)
        showColumnDialog(dialog, column)
        return
    }
    val terrains = listOf(tr("平地", "Flat", "平地"), tr("起伏", "Rolling", "起伏"), tr("爬坡", "Hilly", "登坂"))
    val terrainItemModes = sessions.map { terrains[terrainClassOf(it)] }
    val modes = sessions.map {
        "${it.timestampLabel} · ${it.activeWorkoutSec / 60}:${String.format("%02d", it.activeWorkoutSec % 60)} · " +
            if (it.stepSourceMode == 1) tr("手环", "Band", "バンド") else tr("手机", "Phone", "スマホ")
    }
    val modeWheel = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val terrainWheel = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val terrainModeWheels = listOf<LinearLayout?>(modeWheel, terrainWheel)
    val terrainModeScroll = terrainModeWheels.map { wheel -> HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(wheel) } }
    val pickHost = SeekBar(this).apply { max = sessions.size - 1 }
    val pickerHrInfo = label("", 13f, "#FCA5A5")
    val pickerAnalysis = label("", 13f, t.textSecondary)
    val pickerMapTrack = MainActivity.LiveTrajectoryCanvasView(this).apply { emptyText = tr("本次无 GPS 轨迹", "No GPS track in this session", "GPS 軌跡なし") }
    val pickerElevation = MainActivity.ElevationProfileCanvasView(this)
    val pickerHrWave = MainActivity.HeartRateWaveformView(this)
    val pickerCadencePace = MainActivity.CadencePaceDualChartView(this)
    val refreshHosts = button(tr("↻ 刷新", "↻ Refresh", "↻ 更新"), t.accentSoftBg)
    val r = Ref.ObjectRef<Runnable>().apply { element = Runnable {} }
    val replay = button(tr("▶ 回放", "▶ Replay", "▶ 再生"), t.accentSlow).apply { setOnClickListener { r.element.run() } }
    val selectedMode = Ref.IntRef()
    val entryPicked = Ref.BooleanRef()
    val ux = Ref.FloatRef()
    fun pickListener(idx: Int) = WorkoutHistoryPickClickListener(
        selectedMode, idx, entryPicked, ux, terrains, sessions, this, refreshHosts, r, sessions[idx], pickHost, modes, terrainItemModes,
        terrainModeScroll, terrainModeWheels, pickerHrInfo, pickerAnalysis, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace,
    )
    fun chip(text: String) = label(text, 13f).apply { setPadding(dp(10), dp(6), dp(10), dp(6)); styleChip(this, false) }
    fun chipParams() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) }
    modes.forEachIndexed { idx, text -> modeWheel.addView(chip(text).apply { setOnClickListener(pickListener(idx)) }, chipParams()) }
    terrains.forEach { terrain ->
        val newest = terrainItemModes.indexOf(terrain)
        terrainWheel.addView(chip(terrain).apply {
            if (newest >= 0) setOnClickListener(pickListener(newest)) else alpha = 0.4f
        }, chipParams())
    }
    pickHost.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) modeWheel.getChildAt(progress)?.performClick()
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
    terrainModeScroll.forEach { column.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }) }
    column.addView(pickHost)
    column.addView(pickerHrInfo)
    column.addView(pickerAnalysis)
    addChart(column, pickerMapTrack, 130)
    addChart(column, pickerElevation, 70)
    addChart(column, pickerHrWave, 70)
    addChart(column, pickerCadencePace, 80)
    column.addView(dialogRow(refreshHosts, replay, close), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    showColumnDialog(dialog, column)
    modeWheel.getChildAt(0).performClick()
}

/** onWorkoutHistoryPickClick: picks entry [idx] ([picked]) and draws it; the terrain wheel follows its terrain. */
internal fun pickWorkoutHistoryEntry(
    selectedMode: Ref.IntRef, idx: Int, entryPicked: Ref.BooleanRef, ux: Ref.FloatRef, terrains: List<String>,
    sessions: List<SavedWorkoutSessionRecord>, activity: MainActivity, refreshHosts: Button, r: Ref.ObjectRef<Runnable>,
    picked: SavedWorkoutSessionRecord, pickHost: SeekBar, modes: List<String>, terrainItemModes: List<String>,
    terrainModeScroll: List<HorizontalScrollView?>, terrainModeWheels: List<LinearLayout?>, pickerHrInfo: TextView, pickerAnalysis: TextView,
    pickerMapTrack: MainActivity.LiveTrajectoryCanvasView, pickerElevation: MainActivity.ElevationProfileCanvasView,
    pickerHrWave: MainActivity.HeartRateWaveformView, pickerCadencePace: MainActivity.CadencePaceDualChartView,
) {
    if (idx !in sessions.indices) return
    selectedMode.element = idx
    entryPicked.element = true
    // ux keeps where the mode wheel shows the picked entry, so a refresh returns there.
    ux.element = terrainModeWheels.getOrNull(0)?.getChildAt(idx)?.left?.toFloat() ?: 0f
    pickHost.max = sessions.size - 1
    pickHost.progress = idx
    renderPickedWorkoutSession(
        activity, picked, idx, terrains.indexOf(terrainItemModes[idx]), ux, entryPicked, refreshHosts, r, selectedMode, pickHost, modes,
        terrainItemModes, terrainModeScroll, terrainModeWheels, pickerHrInfo, pickerAnalysis, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace,
    )
}

/**
 * onWorkoutHistoryRefreshClick: draws the picked entry again from the saved list as it is now (its
 * save state may have been reconciled since it was picked).
 */
internal fun refreshPickedWorkoutHistoryEntry(
    ux: Ref.FloatRef, entryPicked: Ref.BooleanRef, refreshHosts: Button, activity: MainActivity, r: Ref.ObjectRef<Runnable>,
    picked: SavedWorkoutSessionRecord, selectedMode: Ref.IntRef, pickHost: SeekBar, modes: List<String>, terrainItemModes: List<String>,
    terrainModeScroll: List<HorizontalScrollView?>, terrainModeWheels: List<LinearLayout?>, pickerHrInfo: TextView, pickerAnalysis: TextView,
    pickerMapTrack: MainActivity.LiveTrajectoryCanvasView, pickerElevation: MainActivity.ElevationProfileCanvasView,
    pickerHrWave: MainActivity.HeartRateWaveformView, pickerCadencePace: MainActivity.CadencePaceDualChartView,
) {
    if (!entryPicked.element) return
    val current = activity.savedWorkoutSessions.firstOrNull { it.sessionId == picked.sessionId } ?: picked
    val terrain = terrainItemModes.getOrNull(selectedMode.element)
    val terrainWheel = terrainModeWheels.getOrNull(1)
    val terrainIdx = (0 until (terrainWheel?.childCount ?: 0)).firstOrNull { (terrainWheel?.getChildAt(it) as? TextView)?.text == terrain } ?: -1
    renderPickedWorkoutSession(
        activity, current, selectedMode.element, terrainIdx, ux, entryPicked, refreshHosts, r, selectedMode, pickHost, modes,
        terrainItemModes, terrainModeScroll, terrainModeWheels, pickerHrInfo, pickerAnalysis, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace,
    )
}

/**
 * Draws [record] as entry [idx]: highlights its chips and scrolls both wheels to them, writes the
 * heart-rate info and the analysis, draws the four charts, points the replay runnable at it and
 * hands the refresh button a WorkoutHistoryRefreshClickListener for it.
 */
private fun renderPickedWorkoutSession(
    activity: MainActivity, record: SavedWorkoutSessionRecord, idx: Int, terrainIdx: Int, ux: Ref.FloatRef, entryPicked: Ref.BooleanRef,
    refreshHosts: Button, r: Ref.ObjectRef<Runnable>, selectedMode: Ref.IntRef, pickHost: SeekBar, modes: List<String>,
    terrainItemModes: List<String>, terrainModeScroll: List<HorizontalScrollView?>, terrainModeWheels: List<LinearLayout?>,
    pickerHrInfo: TextView, pickerAnalysis: TextView, pickerMapTrack: MainActivity.LiveTrajectoryCanvasView,
    pickerElevation: MainActivity.ElevationProfileCanvasView, pickerHrWave: MainActivity.HeartRateWaveformView,
    pickerCadencePace: MainActivity.CadencePaceDualChartView,
) {
    listOf(idx, terrainIdx).forEachIndexed { w, picked ->
        val wheel = terrainModeWheels.getOrNull(w) ?: return@forEachIndexed
        for (i in 0 until wheel.childCount) activity.styleChip(wheel.getChildAt(i), i == picked)
    }
    terrainModeScroll.getOrNull(0)?.scrollTo(ux.element.roundToInt(), 0)
    terrainModeWheels.getOrNull(1)?.getChildAt(terrainIdx)?.let { terrainModeScroll.getOrNull(1)?.scrollTo(it.left, 0) }

    val hr = record.heartRateSamples.filter { it > 0 }
    val avgHr = if (record.avgHeartRateBpm > 0) record.avgHeartRateBpm else if (hr.isEmpty()) 0 else hr.average().roundToInt()
    pickerHrInfo.text = if (avgHr <= 0) {
        activity.tr("❤ 本次无心率数据", "❤ No heart-rate data in this session", "❤ 心拍データなし")
    } else {
        activity.tr("❤ 平均 $avgHr · 峰值 ${record.maxHeartRateBpm} BPM · HRR60 ${record.hrr60DropBpm} · TRIMP ${record.trimpScore}",
            "❤ avg $avgHr · peak ${record.maxHeartRateBpm} BPM · HRR60 ${record.hrr60DropBpm} · TRIMP ${record.trimpScore}",
            "❤ 平均 $avgHr · 最大 ${record.maxHeartRateBpm} BPM · HRR60 ${record.hrr60DropBpm} · TRIMP ${record.trimpScore}")
    }
    pickerAnalysis.text = workoutSessionAnalysisText(activity, record, terrainItemModes.getOrNull(idx) ?: "")

    showSessionSamplesOnCharts(
        record, record.trackPoints.filter { it.lat.isFinite() && it.lng.isFinite() }, record.altitudeSamples.filter { it.isFinite() }, hr,
        record.cadenceSamples, -1f, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace,
    )
    r.element = Runnable { activity.showWorkoutSessionReplayDialog(record) }
    refreshHosts.setOnClickListener(WorkoutHistoryRefreshClickListener(
        ux, entryPicked, refreshHosts, activity, r, record, selectedMode, pickHost, modes, terrainItemModes,
        terrainModeScroll, terrainModeWheels, pickerHrInfo, pickerAnalysis, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace,
    ))
}

/** The analysis lines of a session: time, steps, distance, energy, cadence and pace, climb, rank on its terrain, save state. */
private fun workoutSessionAnalysisText(activity: MainActivity, record: SavedWorkoutSessionRecord, terrain: String): String {
    fun mmss(sec: Int) = String.format("%d:%02d", sec / 60, sec % 60)
    val stride = if (record.sessionSteps > 0) record.fusedDistanceMeters / record.sessionSteps else 0.0
    val paceSec = if (record.avgCadenceSpm > 0 && stride > 0.0) (60_000.0 / (record.avgCadenceSpm * stride)).roundToInt() else 0
    val sameTerrain = activity.savedWorkoutSessions.filter { terrainClassOf(it) == terrainClassOf(record) }
    val rank = sameTerrain.count { it.fusedDistanceMeters > record.fusedDistanceMeters } + 1
    return listOf(
        "${record.planTitle} · $terrain",
        activity.tr("⏱ ${mmss(record.activeWorkoutSec)} (快走 ${mmss(record.effectiveFastWalkSec)}) · ${record.sessionSteps} 步 · ",
            "⏱ ${mmss(record.activeWorkoutSec)} (fast ${mmss(record.effectiveFastWalkSec)}) · ${record.sessionSteps} steps · ",
            "⏱ ${mmss(record.activeWorkoutSec)} (速歩 ${mmss(record.effectiveFastWalkSec)}) · ${record.sessionSteps} 歩 · ") +
            String.format("%.2f km · %.1f kcal", record.fusedDistanceMeters / 1000.0, record.caloriesKcal),
        activity.tr("步频 ${record.avgCadenceSpm} SPM · 配速 ", "Cadence ${record.avgCadenceSpm} SPM · pace ", "歩調 ${record.avgCadenceSpm} SPM · ペース ") +
            (if (paceSec > 0) String.format("%d'%02d\"/km", paceSec / 60, paceSec % 60) else "--") +
            String.format(" · ↑%.0f m ↓%.0f m", record.ascentMeters, record.descentMeters),
        activity.tr("同地形 ${sameTerrain.size} 次中距离第 $rank", "Distance rank $rank of ${sameTerrain.size} on this terrain", "同じ地形 ${sameTerrain.size} 回中 距離 $rank 位") +
            " · ${record.persistenceState.name}" + (record.lastSaveFailureReason?.let { " ($it)" } ?: ""),
    ).joinToString("\n")
}

// ─── Replay ────────────────────────────────────────────────────────────────────────────────

/**
 * Opens the replay of [record]: a HUD (time, heart rate, cadence), the four charts, the scrubber
 * (WorkoutReplaySeekBarListener), play/pause (runReplayAutoPlay on the activity's scope), the
 * speed (1x, 2x, 4x, 8x) and close; closing stops the playback.
 */
internal fun MainActivity.showWorkoutSessionReplayDialog(record: SavedWorkoutSessionRecord) {
    val t = theme()
    val dialog = Dialog(this)
    val safeTrackPoints = record.trackPoints.filter { it.lat.isFinite() && it.lng.isFinite() }
    val safeAltSamples = record.altitudeSamples.filter { it.isFinite() }
    val safeHrSamples = record.heartRateSamples.filter { it > 0 }
    val cadListForReplay = record.cadenceSamples
    val column = LinearLayout(this)
    column.orientation = LinearLayout.VERTICAL
    column.addView(label(tr("训练回放", "Workout Replay", "トレーニング再生") + " · ${record.timestampLabel}", 17f, bold = true))
    val tvReplayHud = label("", 16f, t.accentFast, bold = true)
    column.addView(tvReplayHud)
    val replayTrackView = MainActivity.LiveTrajectoryCanvasView(this).apply { emptyText = tr("本次无 GPS 轨迹", "No GPS track in this session", "GPS 軌跡なし") }
    val replayElevView = MainActivity.ElevationProfileCanvasView(this)
    val replayHrView = MainActivity.HeartRateWaveformView(this)
    val replayCadPaceView = MainActivity.CadencePaceDualChartView(this)
    addChart(column, replayTrackView, 130)
    addChart(column, replayElevView, 70)
    addChart(column, replayHrView, 70)
    addChart(column, replayCadPaceView, 80)
    val seekBar = SeekBar(this).apply { max = 1000 }
    column.addView(seekBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    val tvScrubberLabel = label("", 12f, t.textSecondary)
    column.addView(tvScrubberLabel)
    val btnPlayPause = button(tr("▶ 播放", "▶ Play", "▶ 再生"), t.accentSlow)
    val btnSpeed = button("1x", t.accentSoftBg)
    val btnClose = button(tr("关闭", "Close", "閉じる"), t.bgSubtle)
    column.addView(dialogRow(btnPlayPause, btnSpeed, btnClose))

    val currentReplayRatio = Ref.FloatRef()
    val isReplayPlaying = Ref.BooleanRef()
    val replaySpeedMultiplier = Ref.IntRef().apply { element = 1 }
    val replayAutoPlayJob = Ref.ObjectRef<Job?>()
    fun frame(ratio: Float) = applySynchronizedReplayFrame(
        currentReplayRatio, seekBar, record, cadListForReplay, this, safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud,
        isReplayPlaying, replaySpeedMultiplier, tvScrubberLabel, replayTrackView, replayElevView, replayHrView, replayCadPaceView, ratio, false,
    )
    seekBar.setOnSeekBarChangeListener(WorkoutReplaySeekBarListener(
        currentReplayRatio, seekBar, record, cadListForReplay, this, safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud,
        isReplayPlaying, replaySpeedMultiplier, tvScrubberLabel, replayTrackView, replayElevView, replayHrView, replayCadPaceView,
        replayAutoPlayJob, btnPlayPause,
    ))
    btnPlayPause.setOnClickListener {
        if (isReplayPlaying.element) {
            stopAutoPlay(
                isReplayPlaying, replayAutoPlayJob, btnPlayPause, this, currentReplayRatio, seekBar, record, cadListForReplay,
                safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud, replaySpeedMultiplier, tvScrubberLabel,
                replayTrackView, replayElevView, replayHrView, replayCadPaceView,
            )
        } else {
            // Playing again from the end starts over.
            if (currentReplayRatio.element >= 1f) frame(0f)
            isReplayPlaying.element = true
            btnPlayPause.text = tr("⏸ 暂停", "⏸ Pause", "⏸ 一時停止")
            replayAutoPlayJob.element = mainScope.launch {
                runReplayAutoPlay(
                    record, isReplayPlaying, replaySpeedMultiplier, currentReplayRatio, seekBar, cadListForReplay, this@showWorkoutSessionReplayDialog,
                    safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud, tvScrubberLabel, replayTrackView, replayElevView, replayHrView,
                    replayCadPaceView, replayAutoPlayJob, btnPlayPause,
                )
            }
        }
    }
    btnSpeed.setOnClickListener {
        val speeds = listOf(1, 2, 4, 8)
        replaySpeedMultiplier.element = speeds[(speeds.indexOf(replaySpeedMultiplier.element) + 1) % speeds.size]
        btnSpeed.text = "${replaySpeedMultiplier.element}x"
        frame(currentReplayRatio.element)
    }
    btnClose.setOnClickListener { dialog.dismiss() }
    dialog.setOnDismissListener {
        isReplayPlaying.element = false
        replayAutoPlayJob.element?.cancel()
    }
    frame(0f)
    showColumnDialog(dialog, column)
}
