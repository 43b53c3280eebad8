/*
 * Keeps a scrollable body from growing past maxBodyH, so longer content scrolls inside that bound.
 */
package com.veltador.app.china

import android.view.View
import android.widget.ScrollView

/** 将 ScrollView 的测量高度限制在 maxBodyH 以内。 */
class ThemedModalScrollView(
    context: MainActivity,
    private val maxBodyH: Int
) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets shorter content measure smaller than maxBodyH, and the parent's own height
        // spec is discarded.
        val cappedHeightSpec = View.MeasureSpec.makeMeasureSpec(maxBodyH, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, cappedHeightSpec)
    }
}
