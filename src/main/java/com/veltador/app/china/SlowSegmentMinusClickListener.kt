/*
 * Forwards a click to MainActivity.onSlowSegmentMinusClick with a fixed step, four IntRef boxes, a
 * BooleanRef, a label and the activity. It takes one IntRef fewer than SlowSegmentPlusClickListener
 * and orders its parameters differently, so the two are not interchangeable.
 */
package com.veltador.app.china

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SlowSegmentMinusClickListener(
    private val index1: Ref.IntRef,
    private val step: Int,
    private val flag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val index2: Ref.IntRef,
    private val label: TextView,
    private val index3: Ref.IntRef,
    private val index4: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onSlowSegmentMinusClick(
            index1,
            step,
            flag,
            activity,
            index2,
            label,
            index3,
            index4,
            view
        )
    }
}
