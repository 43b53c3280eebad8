/*
 * The live workout dashboard's drawn views: the dual progress ring (home weekly ring and workout
 * phase ring), the chrono gauge, the metronome pendulum, the zen horizon, the Karvonen zone bar
 * and the heart-rate zone distribution chart. Each view keeps only what its update call was
 * last given and draws exactly that; colours arrive as hex strings from MainActivity.theme().
 */
package com.veltador.app.china

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Shared paint set-up for the dashboard views. */
private fun strokePaint(widthPx: Float): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = widthPx; strokeCap = Paint.Cap.ROUND }

private fun textPaint(sizePx: Float, color: Int = Color.WHITE): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sizePx; this.color = color; textAlign = Paint.Align.CENTER }

private fun View.px(v: Float): Float = v * resources.displayMetrics.density

/**
 * Two concentric progress rings: the outer one shows [outerProgress], the inner one
 * [innerProgress] (both 0..1), with a centre clock text and a bottom label.
 */
class DualRingView(context: Context) : View(context) {
    private var outerProgress = 0f
    private var innerProgress = 0f
    private var centerText = ""
    private var bottomLabel = ""
    private var outerColor = Color.WHITE
    private var innerColor = Color.GRAY

    /** Sets both ring fractions, the centre text, the label and the two ring colours (hex). */
    fun updateDualState(outer: Float, inner: Float, center: String, label: String, outerHex: String, innerHex: String) {
        outerProgress = outer.coerceIn(0f, 1f)
        innerProgress = inner.coerceIn(0f, 1f)
        centerText = center
        bottomLabel = label
        outerColor = Color.parseColor(outerHex)
        innerColor = Color.parseColor(innerHex)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        val stroke = px(10f)
        val cx = width / 2f
        val cy = height / 2f
        val outer = RectF(cx - size / 2 + stroke, cy - size / 2 + stroke, cx + size / 2 - stroke, cy + size / 2 - stroke)
        val inner = RectF(outer.left + stroke * 1.8f, outer.top + stroke * 1.8f, outer.right - stroke * 1.8f, outer.bottom - stroke * 1.8f)
        val track = strokePaint(stroke).apply { color = Color.argb(40, 128, 128, 128) }
        canvas.drawArc(outer, 0f, 360f, false, track)
        canvas.drawArc(inner, 0f, 360f, false, track)
        canvas.drawArc(outer, -90f, 360f * outerProgress, false, strokePaint(stroke).apply { color = outerColor })
        canvas.drawArc(inner, -90f, 360f * innerProgress, false, strokePaint(stroke * 0.7f).apply { color = innerColor })
        canvas.drawText(centerText, cx, cy + px(8f), textPaint(size / 6f, outerColor))
        canvas.drawText(bottomLabel, cx, cy + size / 5f, textPaint(size / 16f, innerColor))
    }
}

/** Speedometer-style gauge: needle at the cadence (0..200 SPM) with heart rate and clock texts. */
class ChronoGaugeView(context: Context) : View(context) {
    private var cadence = 0
    private var hr = 0
    private var clock = ""
    private var label = ""
    private var primary = Color.WHITE
    private var secondary = Color.GRAY

    /** Cadence (SPM), heart rate (BPM, 0 = none), clock, label and the two colours (hex). */
    fun updateState(cadenceSpm: Int, hrBpm: Int, clockText: String, labelText: String, primaryHex: String, secondaryHex: String) {
        cadence = cadenceSpm; hr = hrBpm; clock = clockText; label = labelText
        primary = Color.parseColor(primaryHex); secondary = Color.parseColor(secondaryHex)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = min(width.toFloat(), height / 2f * 1.6f) / 2f - px(8f)
        if (r <= 0f) return
        val cx = width / 2f
        val cy = height * 0.7f
        val arc = RectF(cx - r, cy - r, cx + r, cy + r)
        canvas.drawArc(arc, 180f, 180f, false, strokePaint(px(8f)).apply { color = secondary })
        val frac = (cadence / 200f).coerceIn(0f, 1f)
        val ang = Math.toRadians((180.0 + 180.0 * frac))
        canvas.drawLine(cx, cy, cx + (r * 0.85f * cos(ang)).toFloat(), cy + (r * 0.85f * sin(ang)).toFloat(), strokePaint(px(4f)).apply { color = primary })
        canvas.drawText("$cadence SPM · ${if (hr > 0) "$hr BPM" else "--"}", cx, cy + px(18f), textPaint(px(13f), primary))
        canvas.drawText("$clock  $label", cx, cy - r * 0.35f, textPaint(px(12f), secondary))
    }
}

/** Metronome pendulum swinging at [spm] beats per minute; shows the phase seconds left. */
class MetronomePendulumView(context: Context) : View(context) {
    private var spm = 0
    private var secondsLeft = 0
    private var clock = ""
    private var label = ""
    private var primary = Color.WHITE
    private var secondary = Color.GRAY

    /** Beat (SPM), seconds left in the phase, clock, label and colours (hex). */
    fun updateState(beatSpm: Int, phaseSecondsLeft: Int, clockText: String, labelText: String, primaryHex: String, secondaryHex: String) {
        spm = beatSpm; secondsLeft = phaseSecondsLeft; clock = clockText; label = labelText
        primary = Color.parseColor(primaryHex); secondary = Color.parseColor(secondaryHex)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val cx = width / 2f
        val top = px(8f)
        val len = height - px(40f)
        // The pendulum angle follows the beat on the wall clock: one swing per beat, ±30°.
        val beatMs = if (spm > 0) 60_000.0 / spm else 0.0
        val phase = if (beatMs > 0) (System.currentTimeMillis() % (2 * beatMs)) / beatMs else 0.5
        val ang = Math.toRadians(30.0 * cos(Math.PI * phase))
        val bx = cx + (len * sin(ang)).toFloat()
        val by = top + (len * cos(ang)).toFloat()
        canvas.drawLine(cx, top, bx, by, strokePaint(px(3f)).apply { color = secondary })
        canvas.drawCircle(bx, by, px(8f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = primary })
        canvas.drawText("$spm BPM · ${secondsLeft}s · $clock", cx, height - px(8f), textPaint(px(12f), primary))
    }
}

/** Horizon line whose fill level is the phase progress, with cadence, heart rate and clock. */
class ZenHorizonView(context: Context) : View(context) {
    private var progress = 0f
    private var cadence = 0
    private var hr = 0
    private var clock = ""
    private var label = ""
    private var primary = Color.WHITE
    private var secondary = Color.GRAY

    /** Phase fraction (0..1), cadence, heart rate, clock, label and colours (hex). */
    fun updateState(phaseProgress: Float, cadenceSpm: Int, hrBpm: Int, clockText: String, labelText: String, primaryHex: String, secondaryHex: String) {
        progress = phaseProgress.coerceIn(0f, 1f); cadence = cadenceSpm; hr = hrBpm; clock = clockText; label = labelText
        primary = Color.parseColor(primaryHex); secondary = Color.parseColor(secondaryHex)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val level = height * (1f - progress)
        canvas.drawRect(0f, level, width.toFloat(), height.toFloat(), Paint().apply { color = primary; alpha = 60 })
        canvas.drawLine(0f, level, width.toFloat(), level, strokePaint(px(2f)).apply { color = primary })
        canvas.drawText("$clock · $cadence SPM · ${if (hr > 0) "$hr BPM" else "--"}", width / 2f, height / 2f, textPaint(px(13f), secondary))
        canvas.drawText(label, width / 2f, height / 2f + px(18f), textPaint(px(11f), secondary))
    }
}

/**
 * Horizontal bar of the five Karvonen zones (thresholds from MainActivity.computeKarvonenThresholds)
 * with a marker at the current heart rate.
 */
class KarvonenZoneBarView(context: Context, private val thresholds: () -> IntArray) : View(context) {
    /** Last heart rate given, 0 before any. */
    var currentBpm = 0
        private set

    /** Moves the marker to [bpm]. */
    fun updateCurrentBpm(bpm: Int) {
        currentBpm = bpm
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val thr = thresholds()
        val lo = thr[0] - 20
        val hi = thr[3] + 20
        val colors = intArrayOf(0xFF94A3B8.toInt(), 0xFF22C55E.toInt(), 0xFFEAB308.toInt(), 0xFFF97316.toInt(), 0xFFEF4444.toInt())
        val edges = listOf(lo) + thr.take(4) + hi
        fun xOf(bpm: Int) = width * ((bpm - lo).toFloat() / (hi - lo)).coerceIn(0f, 1f)
        for (i in 0 until 5) {
            canvas.drawRect(xOf(edges[i]), 0f, xOf(edges[i + 1]), height * 0.6f, Paint().apply { color = colors[i] })
        }
        if (currentBpm > 0) {
            val x = xOf(currentBpm)
            canvas.drawLine(x, 0f, x, height.toFloat(), strokePaint(px(3f)).apply { color = Color.WHITE })
        }
    }
}

/** Bar chart of how many heart-rate samples fall in each of the five zones. */
class HrZoneDistributionChartView(context: Context) : View(context) {
    private var counts = IntArray(5)

    /** Counts [samples] into the zones bounded by the four thresholds. */
    fun updateData(samples: List<Int>, z1: Int, z2: Int, z3: Int, z4: Int) {
        val c = IntArray(5)
        samples.filter { it > 0 }.forEach { bpm ->
            c[when { bpm < z1 -> 0; bpm < z2 -> 1; bpm < z3 -> 2; bpm < z4 -> 3; else -> 4 }]++
        }
        counts = c
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val max = (counts.maxOrNull() ?: 0).coerceAtLeast(1)
        val barW = width / 5f
        val colors = intArrayOf(0xFF94A3B8.toInt(), 0xFF22C55E.toInt(), 0xFFEAB308.toInt(), 0xFFF97316.toInt(), 0xFFEF4444.toInt())
        for (i in 0 until 5) {
            val h = height * counts[i] / max.toFloat()
            canvas.drawRect(i * barW + px(4f), height - h, (i + 1) * barW - px(4f), height.toFloat(), Paint().apply { color = colors[i] })
        }
    }
}
