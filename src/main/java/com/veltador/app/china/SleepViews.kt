/*
 * View types the sleep sanctuary dialog and the in-app manual hold (issues 7 and 11). The listener
 * classes beside MainActivity pass them around; until those screens land they draw only a plain
 * background and a title.
 */
package com.veltador.app.china

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.ScrollView

/** Nebula backdrop of the sleep sanctuary dialog. */
class SleepNebulaCanvasView(context: Context) : View(context) {
    override fun onDraw(canvas: Canvas) = canvas.drawColor(Color.parseColor("#0B1026"))
}

/** Breathing oscilloscope of the sleep sanctuary dialog; draws the given breath samples. */
class SleepBreathOscilloscopeView(context: Context) : View(context) {
    /** Breath amplitude samples, oldest first. */
    var samples: List<Float> = emptyList()
    override fun onDraw(canvas: Canvas) = drawPolyline(canvas, this, samples, 0xFF818CF8.toInt())
}

/** Multi-night trend chart; draws one value per night. */
class SleepMultiDayTrendChartView(context: Context) : View(context) {
    /** One score per night, oldest first. */
    var nightlyValues: List<Float> = emptyList()
    override fun onDraw(canvas: Canvas) = drawPolyline(canvas, this, nightlyValues, 0xFFA78BFA.toInt())
}

/** Scroll container of the in-app user manual. */
class AppUserManualScroll(context: Context) : ScrollView(context)
