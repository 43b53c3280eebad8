/*
 * Forwards a click to MainActivity.onSlowSegmentPlusClick with five IntRef boxes, a BooleanRef, a
 * label and step. Step is a plain Int fixed per listener, while the boxes carry state that persists
 * across clicks and may be shared with other listeners.
 */
package com.veltador.app.china

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SlowSegmentPlusClickListener(
    private val index1: Ref.IntRef,
    private val step: Int,
    private val index2: Ref.IntRef,
    private val flag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val index3: Ref.IntRef,
    private val index4: Ref.IntRef,
    private val label: TextView,
    private val index5: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onSlowSegmentPlusClick(
            index1,
            step,
            index2,
            flag,
            activity,
            index3,
            index4,
            label,
            index5,
            view
        )
    }
}
