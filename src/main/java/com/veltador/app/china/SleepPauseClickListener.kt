/*
 * Sends a click to MainActivity.onSleepPauseClick with the same captured set as the
 * onBlackoutOverlayClick listener: sixteen shared ObjectRef boxes, four layouts, a scroll view, a
 * BooleanRef, the canvas view, two text views, the dialog and the clicked view. There is no leading
 * flag, text or count. The listener holds no state of its own. Anything that must survive between
 * clicks is kept in the Ref boxes, which are shared with whoever created them.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The fields are immutable references. Changes only happen inside the boxes, through their element
 * fields.
 */
class SleepPauseClickListener(
    val activity: MainActivity,
    val objectRef1: Ref.ObjectRef<*>,
    val objectRef2: Ref.ObjectRef<*>,
    val objectRef3: Ref.ObjectRef<*>,
    val objectRef4: Ref.ObjectRef<*>,
    val objectRef5: Ref.ObjectRef<*>,
    val objectRef6: Ref.ObjectRef<*>,
    val objectRef7: Ref.ObjectRef<*>,
    val objectRef8: Ref.ObjectRef<*>,
    val objectRef9: Ref.ObjectRef<*>,
    val objectRef10: Ref.ObjectRef<*>,
    val objectRef11: Ref.ObjectRef<*>,
    val objectRef12: Ref.ObjectRef<*>,
    val objectRef13: Ref.ObjectRef<*>,
    val objectRef14: Ref.ObjectRef<*>,
    val objectRef15: Ref.ObjectRef<*>,
    val objectRef16: Ref.ObjectRef<*>,
    val linearLayout1: LinearLayout,
    val linearLayout2: LinearLayout,
    val linearLayout3: LinearLayout,
    val scrollView: ScrollView,
    val ref: Ref.BooleanRef,
    val sleepNebulaCanvasView: SleepNebulaCanvasView,
    val linearLayout4: LinearLayout,
    val textView1: TextView,
    val textView2: TextView,
    val dialog: Dialog
) : View.OnClickListener {
    /**
     * Each click triggers exactly one call, and the view that was clicked is the final argument.
     */
    override fun onClick(it: View) {
        // The order must line up with onSleepPauseClick's parameters one for one. A swapped pair of
        // ObjectRef boxes would still type-check and would pass the wrong state along.
        this.activity.onSleepPauseClick(
            this.objectRef1,
            this.objectRef2,
            this.objectRef3,
            this.objectRef4,
            this.objectRef5,
            this.objectRef6,
            this.objectRef7,
            this.objectRef8,
            this.objectRef9,
            this.objectRef10,
            this.objectRef11,
            this.objectRef12,
            this.objectRef13,
            this.objectRef14,
            this.objectRef15,
            this.objectRef16,
            this.linearLayout1,
            this.linearLayout2,
            this.linearLayout3,
            this.scrollView,
            this.ref,
            this.sleepNebulaCanvasView,
            this.linearLayout4,
            this.textView1,
            this.textView2,
            this.dialog,
            it
        )
    }
}
