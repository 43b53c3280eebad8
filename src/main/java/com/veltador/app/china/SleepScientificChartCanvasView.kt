/*
 * Draws a whole night of sleep measurements on a Canvas from up to eight series that callers set.
 * Each series is resampled onto a fixed 60-point timeline before drawing. onDraw picks one of five
 * layouts by chartMode: four stacked tracks, heart rate against tempo, breathing with pause bars,
 * RMSSD against binaural frequency, or stages with motion bars. It then always draws a shared
 * cursor and footer. The cursor comes from scrubFraction while it lies in 0..1, and otherwise from
 * elapsedSec over totalDurationSec; onTouchEvent sets scrubFraction from the finger's x and
 * reports it through onScrubChanged. Paints, paths and rectF are reused by onDraw and its helpers,
 * so each drawing step sets colour, width and alignment itself, and setting public properties
 * never triggers a redraw on its own.
 */
package com.veltador.app.china

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.veltador.core.storage.SupportedLocale
import com.veltador.core.storage.VeltaDorGlobalI18n
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * 睡眠科学曲线图：四轨同步、心率谷底、呼吸屏息、HRV 脑波、分期体动五种模式，支持左右拖动游标。
 */
class SleepScientificChartCanvasView(context: Context) : View(context) {

    /**
     * Any value outside 0..3, negative ones included, selects the stage and motion layout in the
     * else branch of onDraw.
     */
    var chartMode: Int = 0 // 0=四轨同步, 1=HR&Nadir, 2=呼吸率, 3=HRV & α/θ/δ 脑波, 其他=分期与体动
    var langCode: String = "zh" // zh, en, ja

    /**
     * Resolves the locale from langCode on every call, so a new langCode shows up on the next draw
     * without further setup.
     */
    private fun tr(zh: String, en: String, ja: String): String {
        val locale = SupportedLocale.fromTag(langCode)
        return VeltaDorGlobalI18n.translate(locale, zh, en, ja)
    }

    /**
     * Series may have any length: lists with two or more samples are linearly interpolated onto 60
     * points, a single sample gives a flat line, and an empty list falls back to the synthetic
     * curve defined in onDraw.
     */
    var hrSeries: List<Int> = emptyList()
    var tempoSeries: List<Int> = emptyList()
    var breathSeries: List<Float> = emptyList()
    /**
     * Pause lengths in seconds; they are resampled by nearest sample rather than interpolated,
     * values of 10 or more draw bars, and 20 or more switch the bar colour.
     */
    var apneaSecSeries: List<Int> = emptyList()
    var rmssdSeries: List<Float> = emptyList()
    var binauralHzSeries: List<Float> = emptyList()
    /**
     * Stage codes are also picked by nearest sample and clamped to 0..3 when plotted; header names
     * map 0, 1 and 2 explicitly and every other code to N3.
     */
    var stageSeries: List<Int> = emptyList()
    /**
     * In the four-track layout, values of 8 or more draw grey bars where no pause is shown; in the
     * stage layout, values above 10 are highlighted.
     */
    var motionMilliGSeries: List<Float> = emptyList()

    /**
     * Zero or negative means no detection, and onDraw then places the SOL marker at 26% of the
     * night.
     */
    var solDetectedSec: Int = 0
    var nadirTimeSec: Int = 0
    /**
     * Only used as badge text; zero or negative falls back to the lowest resampled heart rate. The
     * nadir line's position always comes from the resampled heart-rate minimum.
     */
    var nadirHrBpm: Int = 0
    /**
     * Drives the cursor only while scrubFraction is outside 0..1, and is clamped to 0..totalSec
     * for the time label.
     */
    var elapsedSec: Int = 0
    /**
     * onDraw raises this to at least 60 before dividing by it or printing the end label.
     */
    var totalDurationSec: Int = 1800 // 实测夜晚总时长(秒)
    /**
     * Switches the border colour, cursor width and colours, and the footer hint text.
     */
    var isReplayPlaying: Boolean = false

    // 拖动游标位置 (0~1，-1 表示未拖动) 与回放倍速
    var scrubFraction: Float = -1f
    /**
     * Only appears inside the footer text while replay is playing.
     */
    var replaySpeedMultiplier: Int = 5
    /**
     * Receives the clamped fraction on every down and move event. Lifting the finger does not
     * reset scrubFraction, so the cursor stays where it was dropped until the caller sets a value
     * outside 0..1.
     */
    var onScrubChanged: ((Float) -> Unit)? = null

    /**
     * Fill paint shared by the background, track panels, bars, cursor dots and badge boxes; its
     * colour is overwritten before each use.
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * Stroke paint shared by every curve, marker line, border and badge outline; each use sets
     * width and colour first.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Size, alignment and colour are set by each text-drawing step, since the helpers leave them
     * changed.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }

    /**
     * All four paths are reset at the start of every draw; the four-track layout reuses path1 for
     * the stage staircase and then the breathing curve.
     */
    private val path1 = Path()
    private val path2 = Path()
    private val path3 = Path()
    private val path4 = Path()
    /**
     * Scratch rectangle shared by onDraw and drawPinBadge, so its contents are only valid until
     * the next call that sets it.
     */
    private val rectF = RectF()

    /**
     * Maps the finger's x to a 0..1 fraction using the same 16dp side margin onDraw uses for the
     * plot, so the cursor lands under the finger. Example: width 1000px at density 2 gives padX 32
     * and plotW 936, and a touch at x=500 gives 468/936 = 0.5; touches inside the margins clamp to
     * 0 or 1.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // 拦截父容器的水平触摸滑动响应
                parent?.requestDisallowInterceptTouchEvent(true)
                val density = resources.displayMetrics.density
                val padX = 16f * density
                // The 10px floor matches onDraw's plotW guard and keeps the division away from
                // zero or negative widths on tiny views.
                val plotW = (width - 2 * padX).coerceAtLeast(10f)
                val frac = ((event.x - padX) / plotW).coerceIn(0f, 1f)
                scrubFraction = frac
                onScrubChanged?.invoke(frac)
                invalidate()
                // Returning true on ACTION_DOWN is what keeps the following MOVE events coming to
                // this view.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 释放父容器控制权，放开拖动
                parent?.requestDisallowInterceptTouchEvent(false)
                // The gesture is consumed but scrubFraction is left as it is, so the scrubbed
                // position persists after release.
                return true
            }
        }
        // Every other action goes to the default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * Computes the layout, the 60-point resampled data and the marker positions once, branches on
     * chartMode for the main plot, then draws the cursor and footer common to all modes.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val chartWidth = width.toFloat()
        val chartHeight = height.toFloat()
        // Views of 10px or less in either dimension draw nothing, because the padding below would
        // leave no plot area.
        if (chartWidth <= 10f || chartHeight <= 10f) return

        // 1. 全屏幕深空玻璃底座
        bgPaint.color = Color.parseColor("#070B13")
        rectF.set(0f, 0f, chartWidth, chartHeight)
        canvas.drawRoundRect(rectF, 14f * density, 14f * density, bgPaint)

        // 玻璃卡片周边辉光边框
        linePaint.strokeWidth = 1f * density
        linePaint.color = Color.parseColor(if (isReplayPlaying) "#0EA5E9" else "#1E293B")
        canvas.drawRoundRect(rectF, 14f * density, 14f * density, linePaint)

        // Plot area: 16dp on each side, 30dp on top for the header line, and 24dp at the bottom
        // for the footer labels.
        val padX = 16f * density
        val padTop = 30f * density
        val plotRight = chartWidth - padX
        val plotW = (plotRight - padX).coerceAtLeast(10f)
        val plotH = (chartHeight - padTop - 24f * density).coerceAtLeast(10f)

        // Example: a totalDurationSec of 0 becomes 60, so the end label reads 01:00 and the
        // fraction math never divides by zero.
        val totalSec = totalDurationSec.coerceAtLeast(60)
        // 若手指正在拖拽进度条(0.0~1.0)，则优先映射滑动角标，否则以全局 elapsedSec 映射进度
        val isScrubbing = scrubFraction in 0f..1f
        val currentProgressFrac = if (isScrubbing) scrubFraction.coerceIn(0f, 1f) else (elapsedSec.toFloat() / totalSec.toFloat()).coerceIn(0f, 1f)
        // Maps the fraction onto the 60 resampled points, for example 0.5 × 59 = 29.5, which
        // rounds to index 30. Every resampled list has exactly 60 entries, so this index is always
        // valid for them.
        val currentIndex = (currentProgressFrac * 59).roundToInt().coerceIn(0, 59)
        // While scrubbing, the time comes from the fraction: 1800 s × 0.5 = 900 s, shown as 15:00.
        val displayTimeSec = if (isScrubbing) {
            (totalSec * currentProgressFrac).roundToInt()
        } else {
            elapsedSec.coerceIn(0, totalSec)
        }
        val timeStr = String.format("%02d:%02d", displayTimeSec / 60, displayTimeSec % 60)

        // 2. 数据测量采样线性对齐还原 (60点采样)
        val hrPoints = resampleIntSeries(60, hrSeries) { i, _ ->
            val base = 58f + 6f * exp(-i * 2.2f)
            base.roundToInt()
        }

        val tempoPoints = resampleIntSeries(60, tempoSeries) { i, _ ->
            val base = 46f + 16f * exp(-i * 2.2f)
            base.roundToInt()
        }

        // The fallback only runs when breathSeries is empty, and then b0 is 11.2, so the synthetic
        // curve starts at 11.2 and decays toward 6. At the end it is 5.2 × e^-2.4 + 6 ≈ 6.5.
        val b0 = breathSeries.firstOrNull() ?: 11.2f
        val baseBreath = b0.coerceIn(5.8f, 16.0f)
        val breathPoints = resampleFloatSeries(60, breathSeries) { i, _ ->
            val dt = i * 2.4f
            val base = (baseBreath - 6f) * exp(-dt) + 6f
            base.coerceIn(5.4f, 16.0f)
        }

        // Without pause data every point is 0, so no pause bars or pause badge appear.
        val apneaPoints = resampleDiscreteSeries(60, apneaSecSeries) { _, _ -> 0 }

        // The synthetic RMSSD rises from 32 toward 50; at the end it is 32 + 18 × (1 − e^-2) ≈
        // 47.6.
        val rmssdPoints = resampleFloatSeries(60, rmssdSeries) { i, _ ->
            val base = 32f + 18f * (1 - exp(-i * 2.0f))
            base
        }

        // The synthetic frequency falls from 8.0; at the end it is 1 + 7 × e^-2.5 ≈ 1.57, which
        // the header labels as δ.
        val binauralPoints = resampleFloatSeries(60, binauralHzSeries) { i, _ ->
            val base = 1.0f + 7.0f * exp(-i * 2.5f)
            base.coerceIn(0.8f, 8.5f)
        }

        // The synthetic stages are wake for the first 18%, N1 up to 42%, then N2. For example,
        // index 20 has fraction 20/59 ≈ 0.34 and gets code 1.
        val stagePoints = resampleDiscreteSeries(60, stageSeries) { prog, _ ->
            when {
                prog < 0.18f -> 0
                prog < 0.42f -> 1
                else -> 2
            }
        }

        // The constant 1.2 stays below the 8 and 10 thresholds, so synthetic motion never draws
        // highlighted or four-track bars.
        val motionPoints = resampleFloatSeries(60, motionMilliGSeries) { _, _ ->
            1.2f
        }

        // 3. 动态跟随坐标标定范围计算
        val minHr = ((hrPoints.minOrNull() ?: 50) .coerceAtMost(tempoPoints.minOrNull() ?: 45)).toFloat()
        val maxHr = ((hrPoints.maxOrNull() ?: 75) .coerceAtLeast(tempoPoints.maxOrNull() ?: 65)).toFloat()

        // Adds 6 bpm of headroom on each side, clamps, and forces a span of at least 24. Example:
        // values spanning 46..64 give 40..70, a range of 30.
        val rangeMinHr = (minHr - 6f).coerceIn(30f, 75f)
        val rangeMaxHr = (maxHr + 6f).coerceIn(68f, 205f).coerceAtLeast(rangeMinHr + 24f)
        val hrRange = rangeMaxHr - rangeMinHr

        // Example: 1800 s with no detection gives a SOL of 468 s and fraction 0.26. The x position
        // is clamped to 10%..85% of the plot width.
        val defaultSol = (totalSec * 0.26f).roundToInt()
        val solSec = if (solDetectedSec > 0) solDetectedSec else defaultSol
        val solFrac = solSec.toFloat() / totalSec.toFloat()
        val solX = (padX + (solFrac.coerceIn(0.1f, 0.85f)) * plotW)

        // The nadir is the first index holding the lowest resampled heart rate; its x position is
        // kept within 18%..92% of the plot.
        val nadirIndex = hrPoints.indices.minByOrNull { hrPoints[it] } ?: 40
        val nadirFrac = (nadirIndex.toFloat() / 59f).coerceIn(0.18f, 0.92f)
        val nadirX = padX + nadirFrac * plotW

        // The HRV peak is the first index holding the highest resampled RMSSD, clamped to 22%..94%
        // of the plot.
        val hrvMaxIndex = rmssdPoints.indices.maxByOrNull { rmssdPoints[it] } ?: 45
        val hrvMaxFrac = (hrvMaxIndex.toFloat() / 59f).coerceIn(0.22f, 0.94f)
        val hrvMaxX = padX + hrvMaxFrac * plotW

        // Gives the first index of the longest pause, which is index 0 when all values are equal.
        // The badge code below still requires at least 10 s.
        val apneaMaxIndex = apneaPoints.indices.maxByOrNull { apneaPoints[it] } ?: -1

        // 4. 主图绘制
        path1.reset()
        path2.reset()
        path3.reset()
        path4.reset()

        when (chartMode) {
            0 -> { // 多重时序四轨同步图
                // Vertical fractions of plotH define four bands with small gaps between them:
                // stages, heart rate, HRV and breathing.
                val trackStageTop = padTop + plotH * 0.00f
                val trackStageBot = padTop + plotH * 0.21f
                val trackHrTop = padTop + plotH * 0.26f
                val trackHrBot = padTop + plotH * 0.50f
                val trackHrvTop = padTop + plotH * 0.55f
                val trackHrvBot = padTop + plotH * 0.77f
                val trackRespTop = padTop + plotH * 0.81f
                val trackRespBot = padTop + plotH * 1.00f

                // Each Triple holds a band's top, its bottom, and a pair of label text and label
                // colour.
                val tracks = listOf(
                    Triple(trackStageTop, trackStageBot, tr("分期", "STG", "段階") to "#38BDF8"),
                    Triple(trackHrTop, trackHrBot, tr("心率", "HR", "心拍") to "#F59E0B"),
                    Triple(trackHrvTop, trackHrvBot, tr("HRV", "HRV", "迷走") to "#10B981"),
                    Triple(trackRespTop, trackRespBot, tr("呼吸", "BR", "呼吸") to "#818CF8")
                )

                // This loop only draws each panel and its label; the curves are drawn afterwards,
                // on top.
                for ((top, bot, desc) in tracks) {
                    bgPaint.color = Color.parseColor("#0B1220")
                    rectF.set(padX, top, plotRight, bot)
                    canvas.drawRoundRect(rectF, 5f * density, 5f * density, bgPaint)
                    textPaint.textSize = 7.2f * density
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.color = Color.parseColor(desc.second)
                    canvas.drawText(desc.first, padX + 4f * density, top + 9.5f * density, textPaint)
                }

                // A. 画分期矩阵轨 (Track 0)
                var lastY = trackStageTop
                for (i in stagePoints.indices) {
                    val x = padX + (i.toFloat() / (stagePoints.size - 1).coerceAtLeast(1)) * plotW
                    val st = stagePoints[i].coerceIn(0, 3)
                    // Code 0 sits 3dp below the band top and code 3 sits 3dp above the band
                    // bottom, so deeper stages are drawn lower.
                    val y = trackStageTop + 3f * density + st.toFloat() / 3f * (trackStageBot - trackStageTop - 6f * density)
                    if (i == 0) path1.moveTo(x, y) else {
                        path1.lineTo(x, lastY)
                        path1.lineTo(x, y)
                    }
                    lastY = y
                }
                linePaint.strokeWidth = 1.7f * density
                linePaint.color = Color.parseColor("#38BDF8")
                canvas.drawPath(path1, linePaint)

                // B. 画心率生理与声学节拍对比轨 (Track 1)
                for (i in hrPoints.indices) {
                    val x = padX + (i.toFloat() / (hrPoints.size - 1).coerceAtLeast(1)) * plotW
                    // Heart rate and tempo use the shared range, clamped to 8%..92% of the band so
                    // the lines never touch its edges. tempoPoints[i] relies on both lists having
                    // 60 entries.
                    val hrY = trackHrBot - (((hrPoints[i].toFloat() - rangeMinHr) / hrRange).coerceIn(0.08f, 0.92f)) * (trackHrBot - trackHrTop)
                    val tempY = trackHrBot - (((tempoPoints[i].toFloat() - rangeMinHr) / hrRange).coerceIn(0.08f, 0.92f)) * (trackHrBot - trackHrTop)
                    if (i == 0) {
                        path2.moveTo(x, hrY)
                        path3.moveTo(x, tempY)
                    } else {
                        path2.lineTo(x, hrY)
                        path3.lineTo(x, tempY)
                    }
                }
                linePaint.strokeWidth = 1.3f * density
                linePaint.color = Color.parseColor("#F59E0B")
                // Tempo is drawn first so the heart-rate line lies over it where they cross.
                canvas.drawPath(path3, linePaint)
                linePaint.strokeWidth = 1.8f * density
                linePaint.color = Color.parseColor("#38BDF8")
                canvas.drawPath(path2, linePaint)

                // C. 画心率变异度迷走轨 (Track 2)
                for (i in rmssdPoints.indices) {
                    val x = padX + (i.toFloat() / (rmssdPoints.size - 1).coerceAtLeast(1)) * plotW
                    // Fixed scale from 18 to 80 ms; for example, 49 ms maps to 0.5, the middle of
                    // the band.
                    val yRatio = ((rmssdPoints[i] - 18f) / 62f).coerceIn(0.08f, 0.92f)
                    val y = trackHrvBot - yRatio * (trackHrvBot - trackHrvTop)
                    if (i == 0) path4.moveTo(x, y) else path4.lineTo(x, y)
                }
                linePaint.strokeWidth = 1.8f * density
                linePaint.color = Color.parseColor("#10B981")
                canvas.drawPath(path4, linePaint)

                // D. 画呼吸潮汐/暂停动作轨 (Track 3)
                path1.reset()
                for (i in breathPoints.indices) {
                    val x = padX + (i.toFloat() / (breathPoints.size - 1).coerceAtLeast(1)) * plotW
                    val bVal = breathPoints[i]
                    // Fixed scale from 4.5 to 17.5 breaths per minute; for example, 11 maps to
                    // 0.5.
                    val yRatio = ((bVal - 4.5f) / 13.0f).coerceIn(0.10f, 0.90f)
                    val y = trackRespBot - yRatio * (trackRespBot - trackRespTop)
                    if (i == 0) path1.moveTo(x, y) else path1.lineTo(x, y)

                    // 叠加屏息和体动柱子
                    val apnea = if (i in apneaPoints.indices) apneaPoints[i] else 0
                    if (apnea >= 10) {
                        val h = (apnea / 28f).coerceIn(0.25f, 0.95f) * (trackRespBot - trackRespTop)
                        bgPaint.color = if (apnea >= 20) Color.parseColor("#EF4444") else Color.parseColor("#F59E0B")
                        canvas.drawRect(x - 2f * density, trackRespBot - h, x + 2f * density, trackRespBot, bgPaint)
                    } else {
                        val m = if (i in motionPoints.indices) motionPoints[i] else 1.2f
                        if (m >= 8f) {
                            // Example: 12.5 mG gives 0.5 of the band height, clamped to 20%..75%.
                            val h = (m / 25f).coerceIn(0.20f, 0.75f) * (trackRespBot - trackRespTop)
                            bgPaint.color = Color.parseColor("#64748B")
                            canvas.drawRect(x - 1.2f * density, trackRespBot - h, x + 1.2f * density, trackRespBot, bgPaint)
                        }
                    }
                }
                linePaint.strokeWidth = 1.6f * density
                linePaint.color = Color.parseColor("#A78BFA")
                canvas.drawPath(path1, linePaint)

                // 叠加轴向极值比邻标定
                linePaint.strokeWidth = 0.9f * density
                linePaint.color = Color.parseColor("#10B981")
                // The SOL line spans all four bands, while the nadir line below starts at the
                // heart-rate band.
                canvas.drawLine(solX, padTop, solX, trackRespBot, linePaint)
                drawPinBadge(canvas, density, solX, padTop + 9f * density, tr("🟢SOL入睡", "🟢SOL", "🟢入眠"), "#10B981")

                linePaint.color = Color.parseColor("#38BDF8")
                canvas.drawLine(nadirX, trackHrTop, nadirX, trackRespBot, linePaint)
                // The badge prefers the supplied nadirHrBpm and otherwise shows the lowest
                // resampled heart rate.
                val fNadir = if (nadirHrBpm > 0) nadirHrBpm else (hrPoints.minOrNull() ?: 52)
                drawPinBadge(canvas, density, nadirX, trackHrTop + 9f * density, tr("🔵谷底$fNadir", "🔵Nadir $fNadir", "🔵最低$fNadir"), "#38BDF8")

                drawPinBadge(canvas, density, hrvMaxX, trackHrvTop + 9f * density, tr("🟣RMSSD峰值", "🟣Peak HRV", "🟣HRVピーク"), "#A78BFA")

                // The pause badge appears only when the longest pause is at least 10 s, positioned
                // by that pause's index over 59.
                if (apneaMaxIndex >= 0 && apneaPoints[apneaMaxIndex] >= 10) {
                    val px = padX + (apneaMaxIndex.toFloat() / 59f) * plotW
                    drawPinBadge(canvas, density, px, trackRespTop + 9f * density, tr("🟠屏息${apneaPoints[apneaMaxIndex]}s", "🟠Breath Guard ${apneaPoints[apneaMaxIndex]}s", "🟠呼吸リズム見守り${apneaPoints[apneaMaxIndex]}s"), "#F59E0B")
                }

                // Header values are read at currentIndex, so they match the point under the
                // cursor.
                val currentHr = hrPoints[currentIndex]
                val currentRmssd = rmssdPoints[currentIndex]
                val currentBreath = breathPoints[currentIndex]
                val stageCode = stagePoints[currentIndex]
                val stageName = when (stageCode) {
                    0 -> tr("清醒", "Wake", "覚醒")
                    1 -> tr("N1浅睡", "N1", "N1浅眠")
                    2 -> tr("N2核心", "N2", "N2睡眠")
                    else -> tr("N3深睡", "N3 SWS", "N3深眠")
                }
                // All three templates expect the same argument order: time, stage name, integer
                // heart rate, RMSSD and breathing rate as floats.
                drawTopHeader(canvas, density, chartWidth, String.format(tr("[%s] 四轨同步：%s · 心率 %dBPM · RMSSD %.0fms · 呼吸 %.1f/m", "[%s] 4-Track: %s · HR %dBPM · RMSSD %.0fms · Breath %.1f/m", "[%s] 4軌道同期：%s · 心拍 %dBPM · RMSSD %.0fms · 呼吸 %.1f/m"), timeStr, stageName, currentHr, currentRmssd, currentBreath), "#38BDF8")
            }
            1 -> { // 心率与下降谷底
                // 画网格与刻度参考线
                linePaint.strokeWidth = 0.7f * density
                linePaint.color = Color.parseColor("#111C2D")
                textPaint.textSize = 7.4f * density
                textPaint.textAlign = Paint.Align.RIGHT
                textPaint.color = Color.parseColor("#475569")
                // Four gridlines at 0, 1/3, 2/3 and the full height, labelled from rangeMaxHr down
                // to rangeMinHr. Example: a range of 40..70 gives 70, 60, 50 and 40.
                for (i in 0..3) {
                    val ratio = i / 3f
                    val y = padTop + plotH * ratio
                    canvas.drawLine(padX, y, plotRight, y, linePaint)
                    val value = rangeMaxHr - hrRange * ratio
                    canvas.drawText(value.roundToInt().toString(), plotRight - 2f * density, y - 2f * density, textPaint)
                }

                // 绘制真实测量 HR 曲线
                for (i in hrPoints.indices) {
                    val x = padX + (i.toFloat() / (hrPoints.size - 1).coerceAtLeast(1)) * plotW
                    val hr = hrPoints[i]
                    // Clamped to 5%..95% of the full plot height, with higher heart rate drawn
                    // higher.
                    val yRatio = ((hr.toFloat() - rangeMinHr) / hrRange).coerceIn(0.05f, 0.95f)
                    val y = padTop + (1f - yRatio) * plotH
                    if (i == 0) path1.moveTo(x, y) else path1.lineTo(x, y)
                }

                // 绘制声学目标节拍 Tempo 曲线
                for (i in tempoPoints.indices) {
                    val x = padX + (i.toFloat() / (tempoPoints.size - 1).coerceAtLeast(1)) * plotW
                    val tempo = tempoPoints[i]
                    val yRatio = ((tempo.toFloat() - rangeMinHr) / hrRange).coerceIn(0.05f, 0.95f)
                    val y = padTop + (1f - yRatio) * plotH
                    if (i == 0) path2.moveTo(x, y) else path2.lineTo(x, y)
                }

                // Tempo is drawn beneath the thicker heart-rate line.
                linePaint.strokeWidth = 1.8f * density
                linePaint.color = Color.parseColor("#F59E0B")
                canvas.drawPath(path2, linePaint)

                linePaint.strokeWidth = 2.2f * density
                linePaint.color = Color.parseColor("#38BDF8")
                canvas.drawPath(path1, linePaint)

                // 绘制标定辅助 Pins
                linePaint.strokeWidth = 1f * density
                linePaint.color = Color.parseColor("#10B981")
                canvas.drawLine(solX, padTop, solX, padTop + plotH, linePaint)
                // The badge text differs depending on whether SOL came from detection or from the
                // 26% default.
                drawPinBadge(canvas, density, solX, padTop + 10f * density, if (solDetectedSec > 0) tr("🟢SOL 实测入睡", "🟢SOL Detected", "🟢SOL 実測入眠") else tr("🟢SOL 入睡潜伏窗", "🟢SOL Gate", "🟢SOL 入眠窓"), "#10B981")

                val finalNadirHr = if (nadirHrBpm > 0) nadirHrBpm else (hrPoints.minOrNull() ?: 52)
                linePaint.color = Color.parseColor("#38BDF8")
                canvas.drawLine(nadirX, padTop + 18f * density, nadirX, padTop + plotH, linePaint)
                // The nadir badge sits 12dp above the plot bottom, away from the SOL badge at the
                // top.
                drawPinBadge(canvas, density, nadirX, padTop + plotH - 12f * density, tr("🔵谷底 ${finalNadirHr}BPM", "🔵Nadir ${finalNadirHr}BPM", "🔵最低 ${finalNadirHr}BPM"), "#38BDF8")

                val currentHr = hrPoints[currentIndex]
                val currentTempo = tempoPoints[currentIndex]
                // Built from string templates rather than String.format, so no format specifiers
                // are involved.
                drawTopHeader(canvas, density, chartWidth, tr("[$timeStr] 生理心率 $currentHr BPM · 声学靶拍 $currentTempo BPM · 谷底 $finalNadirHr BPM", "[$timeStr] Physio HR $currentHr BPM · Target $currentTempo BPM · Nadir $finalNadirHr BPM", "[$timeStr] 生理心拍 $currentHr BPM · 音響拍 $currentTempo BPM · 最低 $finalNadirHr BPM"), "#38BDF8")
            }
            2 -> { // 呼吸率与屏息预警
                // 绘制基准理想呼吸带宽
                bgPaint.color = Color.parseColor("#0D2824")
                // The band is filled first so the curve and pause bars are drawn over it; its
                // fractions of plotH are fixed and do not depend on the data.
                canvas.drawRect(padX, padTop + plotH * 0.78571427f, plotRight, padTop + plotH * 0.9142857f, bgPaint)

                for (i in breathPoints.indices) {
                    val x = padX + (i.toFloat() / (breathPoints.size - 1).coerceAtLeast(1)) * plotW
                    val breath = breathPoints[i]
                    // Fixed scale from 4 to 18 per minute; for example, 11 maps to 0.5.
                    val yRatio = ((breath - 4.0f) / 14.0f).coerceIn(0.06f, 0.94f)
                    val y = padTop + (1f - yRatio) * plotH
                    if (i == 0) path1.moveTo(x, y) else path1.lineTo(x, y)

                    // 呼吸暂停 ≥10秒 绘制红黄危险警告标柱
                    val apnea = if (i in apneaPoints.indices) apneaPoints[i] else 0
                    if (apnea >= 10) {
                        // Example: a 15 s pause gives 15/30 = 0.5 of the plot height, clamped to
                        // 15%..85%, rising from the plot bottom.
                        val warnHeight = (apnea / 30f).coerceIn(0.15f, 0.85f) * plotH
                        bgPaint.color = if (apnea >= 20) Color.parseColor("#F43F5E") else Color.parseColor("#F59E0B")
                        canvas.drawRoundRect(RectF(x - 2.5f * density, padTop + plotH - warnHeight, x + 2.5f * density, padTop + plotH), 2f * density, 2f * density, bgPaint)
                    }
                }

                linePaint.strokeWidth = 2.2f * density
                linePaint.color = Color.parseColor("#10B981")
                canvas.drawPath(path1, linePaint)

                // The badge marks the longest pause, only when it reaches 10 s.
                if (apneaMaxIndex >= 0 && apneaPoints[apneaMaxIndex] >= 10) {
                    val peakX = padX + (apneaMaxIndex.toFloat() / 59f) * plotW
                    drawPinBadge(canvas, density, peakX, padTop + 11f * density, tr("🟠L2微振干预(${apneaPoints[apneaMaxIndex]}s)", "🟠L2 Haptic(${apneaPoints[apneaMaxIndex]}s)", "🟠L2微振動(${apneaPoints[apneaMaxIndex]}s)"), "#F59E0B")
                }

                val presentBreath = breathPoints[currentIndex]
                val apneaNow = apneaPoints[currentIndex]
                // The status reflects only the pause at the current cursor point.
                val statusTag = if (apneaNow >= 10) tr(" · ⚠️疑似屏息 ${apneaNow}s", " · ⚠️Pause ${apneaNow}s", " · ⚠️呼吸減弱 ${apneaNow}s") else tr(" · 气道畅通 (0.1Hz共振区)", " · Airway Clear (0.1Hz Zone)", " · 気道良好 (0.1Hz共鳴域)")
                drawTopHeader(canvas, density, chartWidth, String.format(tr("[%s] 呼吸率 %.1f 次/分%s", "[%s] Breath %.1f /m%s", "[%s] 呼吸数 %.1f 回/分%s"), timeStr, presentBreath, statusTag), "#10B981")
            }
            3 -> { // HRV脑波状态
                for (i in rmssdPoints.indices) {
                    val x = padX + (i.toFloat() / (rmssdPoints.size - 1).coerceAtLeast(1)) * plotW
                    // RMSSD and binaural frequency share the full plot height with separate fixed
                    // scales: 15..85 ms and 0.5..9.5 Hz.
                    val yRatio = ((rmssdPoints[i] - 15.0f) / 70.0f).coerceIn(0.06f, 0.94f)
                    val y = padTop + (1f - yRatio) * plotH
                    if (i == 0) path1.moveTo(x, y) else path1.lineTo(x, y)
                }
                for (i in binauralPoints.indices) {
                    val x = padX + (i.toFloat() / (binauralPoints.size - 1).coerceAtLeast(1)) * plotW
                    val yRatio = ((binauralPoints[i] - 0.5f) / 9.0f).coerceIn(0.06f, 0.94f)
                    val y = padTop + (1f - yRatio) * plotH
                    if (i == 0) path2.moveTo(x, y) else path2.lineTo(x, y)
                }

                linePaint.strokeWidth = 1.8f * density
                linePaint.color = Color.parseColor("#818CF8")
                canvas.drawPath(path2, linePaint)

                linePaint.strokeWidth = 2.2f * density
                linePaint.color = Color.parseColor("#10B981")
                canvas.drawPath(path1, linePaint)

                // The peak value is rounded for the badge; the default 52 is not reached because
                // the list always has 60 entries.
                val rmssdPeak = rmssdPoints.maxOrNull()?.roundToInt() ?: 52
                drawPinBadge(canvas, density, hrvMaxX, padTop + 10f * density, tr("🟣迷走峰值 ${rmssdPeak}ms", "🟣Peak ${rmssdPeak}ms", "🟣最高 ${rmssdPeak}ms"), "#A78BFA")

                val presentRmssd = rmssdPoints[currentIndex]
                val presentBinaural = binauralPoints[currentIndex]
                // Frequencies of 7 or more are labelled α, 4 up to 7 are θ, and lower ones are δ;
                // for example, 5.2 Hz is θ.
                val brainStateTag = if (presentBinaural >= 7.0f) tr("α 放松波", "α Relax", "α リラックス波") else if (presentBinaural >= 4.0f) tr("θ 浅睡波", "θ Light", "θ 浅睡眠波") else tr("δ 慢波深睡", "δ Deep SWS", "δ 徐波深睡眠")
                drawTopHeader(canvas, density, chartWidth, String.format(tr("[%s] 迷走 RMSSD %.0f ms · 脑波 %.1fHz (%s)", "[%s] Vagal RMSSD %.0f ms · EEG %.1fHz (%s)", "[%s] 迷走 RMSSD %.0f ms · 脳波 %.1fHz (%s)"), timeStr, presentRmssd, presentBinaural, brainStateTag), "#818CF8")
            }
            else -> { // 睡眠分期阶梯与枕边体动柱
                // Tracks the first strictly largest motion value while the bars are drawn, for the
                // badge below.
                var peakMotion = 0f
                var peakMotionIndex = -1
                var lastY = 0f
                for (i in stagePoints.indices) {
                    val x = padX + (i.toFloat() / (stagePoints.size - 1).coerceAtLeast(1)) * plotW
                    // Stages fill the top 72% of the plot starting 6dp below the top, leaving the
                    // bottom for motion bars, which are capped at 24% of the height.
                    val y = stagePoints[i].coerceIn(0, 3) / 3f * (0.72f * plotH) + padTop + density * 6f
                    if (i == 0) path1.moveTo(x, y) else {
                        path1.lineTo(x, lastY)
                        path1.lineTo(x, y)
                    }

                    // 体动柱：超过 10 mG 高亮
                    val motion = if (i in motionPoints.indices) motionPoints[i] else 1.5f
                    if (motion > peakMotion) {
                        peakMotion = motion
                        peakMotionIndex = i
                    }
                    // Example: 17.5 mG gives 0.5, clamped down to 0.24 of the plot height; the 3%
                    // floor keeps a stub visible even for tiny values.
                    val barHeight = (motion / 35f).coerceIn(0.03f, 0.24f) * plotH
                    bgPaint.color = if (motion > 10f) Color.parseColor("#F59E0B") else Color.parseColor("#334155")
                    canvas.drawRect(x - 1.5f * density, padTop + plotH - barHeight, x + 1.5f * density, padTop + plotH, bgPaint)
                    lastY = y
                }
                linePaint.strokeWidth = 2.4f * density
                linePaint.color = Color.parseColor("#38BDF8")
                canvas.drawPath(path1, linePaint)

                // The badge needs a peak of at least 10 mG and sits padX above the plot bottom.
                if (peakMotionIndex >= 0 && peakMotion >= 10f) {
                    val peakX = padX + (peakMotionIndex.toFloat() / 59f) * plotW
                    drawPinBadge(canvas, density, peakX, padTop + plotH - padX, tr("⚪翻身+1.7dB护盾", "⚪Turn +1.7dB Shield", "⚪寝返り+1.7dB保護"), "#F59E0B")
                }

                val stageCode = stagePoints[currentIndex]
                val presentMotion = motionPoints[currentIndex]
                val stageName = when (stageCode) {
                    0 -> tr("Wake 清醒期", "Wake Stage", "Wake 覚醒期")
                    1 -> tr("N1 浅睡过渡", "N1 Light", "N1 浅睡眠")
                    2 -> tr("N2 核心睡眠", "N2 Core Sleep", "N2 コア睡眠")
                    else -> tr("N3 慢波深睡(SWS)", "N3 Deep SWS", "N3 深睡眠(SWS)")
                }
                drawTopHeader(canvas, density, chartWidth, String.format(tr("[%s] %s · 枕边体动 %.1f mG", "[%s] %s · Motion %.1f mG", "[%s] %s · 体動 %.1f mG"), timeStr, stageName, presentMotion), "#F59E0B")
            }
        }

        // 5. 画进度线与交互拖拽游标
        val playCursorFrac = currentProgressFrac
        val playCursorX = padX + playCursorFrac * plotW
        linePaint.strokeWidth = if (isReplayPlaying) 1.8f * density else 1.2f * density
        linePaint.color = Color.parseColor(if (isReplayPlaying) "#38BDF8" else "#E2E8F0")
        // Alpha is set after the colour because setting a colour replaces the alpha; it is
        // restored to full so later strokes with this paint are opaque.
        linePaint.alpha = 210
        canvas.drawLine(playCursorX, padTop, playCursorX, padTop + plotH, linePaint)
        linePaint.alpha = 255

        // 交互游标底部锚点
        bgPaint.color = Color.parseColor(if (isReplayPlaying) "#10B981" else "#38BDF8")
        canvas.drawCircle(playCursorX, padTop + plotH, 4f * density, bgPaint)

        // 顶部悬标游线锚点
        canvas.drawCircle(playCursorX, padTop, 3.2f * density, bgPaint)

        // 底部全宽横向刻度
        textPaint.textSize = 8.2f * density
        textPaint.color = Color.parseColor("#64748B")
        textPaint.textAlign = Paint.Align.LEFT
        // The left label is always 00:00, the middle shows the hint text, and the right shows the
        // length.
        canvas.drawText("00:00", padX, chartHeight - 7f * density, textPaint)
        textPaint.textAlign = Paint.Align.CENTER
        val rpSpeedStr = replaySpeedMultiplier
        canvas.drawText(
            if (isReplayPlaying) tr("🎬 全息回放进行中 (${rpSpeedStr}x倍速) · 可随时左右拖动游标定格", "🎬 Holographic Replay Active (${rpSpeedStr}x) · Drag to Scrub", "🎬 ホログラフィック再生中 (${rpSpeedStr}x倍速) · スライドで任意時点へ")
            else tr("⇄ 左右滑动激光游标或点击上方[▶回放]检视整夜60点高精生理切片", "⇄ Drag Laser Crosshair or Tap [▶Replay] to Inspect 60-Pt Timeline", "⇄ 左右スライドまたは[▶再生]で60点高精度生体データを照会"),
            chartWidth * 0.5f, chartHeight - 7f * density, textPaint
        )
        textPaint.textAlign = Paint.Align.RIGHT
        // Example: totalSec 1800 gives 30:00; a length under a minute has already been raised to
        // 60 and shows 01:00.
        val endMinSec = String.format("%02d:%02d", totalSec / 60, totalSec % 60)
        canvas.drawText(endMinSec, plotRight, chartHeight - 7f * density, textPaint)
    }

    /**
     * Linear interpolation onto count evenly spaced points, rounded to Int. Example: series [60,
     * 70, 64], i=30: fraction 30/59 ≈ 0.508, exact index ≈ 1.017, so 70 × 0.983 + 64 × 0.017 ≈
     * 69.9, which rounds to 70. At the last point i1 is clamped to i0, so the final sample is
     * returned exactly.
     */
    private fun resampleIntSeries(count: Int, series: List<Int>, fallback: (Float, Int) -> Int): List<Int> {
        val list = ArrayList<Int>(count)
        for (i in 0 until count) {
            val frac = i.toFloat() / (count - 1).coerceAtLeast(1)
            val v = if (series.size >= 2) {
                val exactIndex = frac * (series.size - 1)
                val i0 = exactIndex.toInt().coerceIn(0, series.size - 1)
                val i1 = (i0 + 1).coerceIn(0, series.size - 1)
                val fraction = exactIndex - i0
                (series[i0].toFloat() * (1.0f - fraction) + series[i1].toFloat() * fraction).roundToInt()
            } else if (series.size == 1) {
                series[0]
            } else {
                // The fallback receives the timeline fraction and the point index, and is only
                // called for an empty series.
                fallback(frac, i)
            }
            list.add(v)
        }
        return list
    }

    /**
     * Same interpolation as resampleIntSeries, but the Float result is kept without rounding.
     */
    private fun resampleFloatSeries(count: Int, series: List<Float>, fallback: (Float, Int) -> Float): List<Float> {
        val list = ArrayList<Float>(count)
        for (i in 0 until count) {
            val frac = i.toFloat() / (count - 1).coerceAtLeast(1)
            val v = if (series.size >= 2) {
                val exactIndex = frac * (series.size - 1)
                val i0 = exactIndex.toInt().coerceIn(0, series.size - 1)
                val i1 = (i0 + 1).coerceIn(0, series.size - 1)
                val fraction = exactIndex - i0
                series[i0] * (1.0f - fraction) + series[i1] * fraction
            } else if (series.size == 1) {
                series[0]
            } else {
                fallback(frac, i)
            }
            list.add(v)
        }
        return list
    }

    /**
     * Nearest-sample picking, so stage codes and pause lengths are never blended into in-between
     * values. Example: series [0, 1, 2, 3] at i=20 gives 0.339 × 3 ≈ 1.02, which rounds to index
     * 1. A one-element series works too, since the index then always clamps to 0.
     */
    private fun resampleDiscreteSeries(count: Int, series: List<Int>, fallback: (Float, Int) -> Int): List<Int> {
        val list = ArrayList<Int>(count)
        for (i in 0 until count) {
            val frac = i.toFloat() / (count - 1).coerceAtLeast(1)
            val v = if (series.isNotEmpty()) {
                val idx = (frac * (series.size - 1)).roundToInt().coerceIn(0, series.size - 1)
                series[idx]
            } else {
                fallback(frac, i)
            }
            list.add(v)
        }
        return list
    }

    /**
     * The header is drawn at a fixed 14dp left margin with its baseline 19dp down, inside the 30dp
     * top padding; long text is not shortened.
     */
    private fun drawTopHeader(canvas: Canvas, density: Float, chartWidth: Float, headerTitle: String, hexColor: String) {
        textPaint.textSize = 9.5f * density
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = Color.parseColor(hexColor)
        canvas.drawText(headerTitle, 14f * density, 19f * density, textPaint)
    }

    /**
     * Keeps the badge centre far enough from both view edges that the whole text plus an 18dp
     * margin stays visible. Example: text 100px wide at density 2 keeps the centre within
     * 86..width−86; in a view too narrow for both margins the left one wins. The box extends 6dp
     * past the text on each side, from 9dp above to 4dp below the baseline. The helper leaves
     * textPaint, linePaint and rectF changed.
     */
    private fun drawPinBadge(canvas: Canvas, density: Float, cx: Float, cy: Float, text: String, hexColor: String) {
        textPaint.textSize = 8f * density
        val textW = textPaint.measureText(text)
        val boundedCx = cx.coerceAtMost(width - textW * 0.5f - 18f * density).coerceAtLeast(textW * 0.5f + 18f * density)
        bgPaint.color = Color.parseColor("#0F172A")
        rectF.set(boundedCx - textW * 0.5f - 6f * density, cy - 9f * density, boundedCx + textW * 0.5f + 6f * density, cy + 4f * density)
        canvas.drawRoundRect(rectF, 5f * density, 5f * density, bgPaint)
        linePaint.strokeWidth = 0.8f * density
        linePaint.color = Color.parseColor(hexColor)
        canvas.drawRoundRect(rectF, 5f * density, 5f * density, linePaint)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = Color.parseColor(hexColor)
        canvas.drawText(text, boundedCx, cy, textPaint)
    }
}
