/*
 * Routes a click to MainActivity.onFastSegmentMinusClick, handing over the captured station,
 * ride-block, segment and calorie state and the step label.
 */
package com.veltador.app.china

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FastSegmentMinusClickListener(
    private val stationStep: Ref.IntRef,
    private val stationTargetSec: Int,
    private val blockedByRide: Ref.BooleanRef,
    private val activity: MainActivity,
    private val segments: Ref.IntRef,
    private val kcal: Ref.IntRef,
    private val stationStepLabel: TextView,
    private val pauseAtMs: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Several arguments are Ref.IntRef, so swapping two of them would still compile; this
        // order must match onFastSegmentMinusClick's parameters exactly.
        MainActivity.onFastSegmentMinusClick(stationStep, stationTargetSec, blockedByRide, activity, segments, kcal, stationStepLabel, pauseAtMs, v)
    }
}
