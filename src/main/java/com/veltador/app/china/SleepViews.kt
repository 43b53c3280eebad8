/*
 * View types the sleep sanctuary dialog holds: the nebula backdrop, the breathing
 * oscilloscope and the multi-night trend, each drawing what the dialog's redraw hands it.
 */
package com.veltador.app.china

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Nebula backdrop of the sleep sanctuary dialog: a glow that breathes with the live heart rate,
 * the target tempo ring and the recent heart-rate trace drawn across the sky.
 */
class SleepNebulaCanvasView(context: Context) : View(context) {
    /** Live (fused) heart rate in BPM; 0 = none yet. */
    var heartRateBpm: Int = 0
    /** Target tempo of the soundscape in BPM. */
    var targetBpm: Int = 60
    /** Recent heart-rate trace, oldest first. */
    var hrTrace: List<Int> = emptyList()
    /** Whether a sleep session is running (brighter glow). */
    var isSessionPlaying: Boolean = false

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.parseColor("#0B1026"))
        if (width <= 0 || height <= 0) return
        val cx = width / 2f
        val cy = height / 2f
        val base = minOf(width, height) / 2f
        // The glow's size follows how far the heart rate sits above the target tempo.
        val excess = if (heartRateBpm > 0) ((heartRateBpm - targetBpm) / 40f).coerceIn(-0.5f, 1f) else 0f
        val alpha = if (isSessionPlaying) 120 else 60
        for (i in 4 downTo 1) {
            fill.color = Color.argb(alpha / i, 129, 140, 248)
            canvas.drawCircle(cx, cy, base * (0.35f + 0.12f * i) * (1f + 0.3f * excess), fill)
        }
        fill.style = Paint.Style.STROKE
        fill.strokeWidth = 2f
        fill.color = Color.parseColor("#A78BFA")
        canvas.drawCircle(cx, cy, base * 0.45f, fill)
        fill.style = Paint.Style.FILL
        drawPolyline(canvas, this, hrTrace.map { it.toFloat() }, Color.parseColor("#38BDF8"))
        fill.color = Color.WHITE
        fill.textSize = base * 0.28f
        fill.textAlign = Paint.Align.CENTER
        canvas.drawText(if (heartRateBpm > 0) "$heartRateBpm" else "--", cx, cy + fill.textSize / 3, fill)
    }
}

/**
 * Breathing oscilloscope of the sleep sanctuary dialog: draws the given breath samples (R-R
 * intervals, whose rise and fall follows breathing) over a dark trace grid.
 */
class SleepBreathOscilloscopeView(context: Context) : View(context) {
    /** Breath amplitude samples, oldest first. */
    var samples: List<Float> = emptyList()
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.parseColor("#0F172A"))
        drawPolyline(canvas, this, samples, 0xFF818CF8.toInt())
    }
}

/** Multi-night trend chart; draws one value per night as a bar, with the line through them. */
class SleepMultiDayTrendChartView(context: Context) : View(context) {
    /** One score per night, oldest first. */
    var nightlyValues: List<Float> = emptyList()
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66A78BFA }
    override fun onDraw(canvas: Canvas) {
        val hi = nightlyValues.maxOrNull() ?: return
        val w = width / nightlyValues.size.toFloat()
        nightlyValues.forEachIndexed { i, v ->
            canvas.drawRect(i * w + w * 0.2f, height * (1f - v / hi.coerceAtLeast(1f)), i * w + w * 0.8f, height.toFloat(), bar)
        }
        drawPolyline(canvas, this, nightlyValues, 0xFFA78BFA.toInt())
    }
}
