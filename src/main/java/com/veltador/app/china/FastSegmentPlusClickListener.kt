/*
 * Forwards a click to MainActivity.onFastSegmentPlusClick, along with the station, segment, calorie
 * and timing state captured when the listener was built.
 */
package com.veltador.app.china

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FastSegmentPlusClickListener(
    private val stationStep: Ref.IntRef,
    private val stationTargetSec: Int,
    private val segments: Ref.IntRef,
    private val kcal: Ref.IntRef,
    private val blockedByRide: Ref.BooleanRef,
    private val activity: MainActivity,
    private val stationStepLabel: TextView,
    private val pauseAtMs: Ref.IntRef,
    private val runStartMs: Ref.IntRef
) : View.OnClickListener {
    /**
     * The clicked view may be null and is passed on last, after all the captured values.
     */
    override fun onClick(v: View?) {
        MainActivity.onFastSegmentPlusClick(stationStep, stationTargetSec, segments, kcal, blockedByRide, activity, stationStepLabel, pauseAtMs, runStartMs, v)
    }
}
