/*
 * Bridges a 0–100 SeekBar to a 0.0–1.0 value. Only user moves are sent to onUpdate, while every
 * progress change, including ones set by code, refreshes the badge and the preset highlights.
 */
package com.veltador.app.china

import android.widget.SeekBar
import android.widget.TextView

internal class StemSliderSeekBarListener(
    private val onUpdate: (Double) -> Unit,
    private val pctBadge: TextView,
    private val presetViews: List<Pair<Int, TextView>>,
    private val activity: MainActivity,
    private val accentHex: String
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // For example, a progress of 150 is clamped to 100, which gives 1.0.
        val clamped = progress.coerceIn(0, 100)
        if (fromUser) {
            onUpdate(clamped / 100.0)
        }
        refreshVisualState(pctBadge, presetViews, activity, accentHex, clamped)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
