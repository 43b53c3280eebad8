/*
 * Routes a click to MainActivity.onSleepVolumeChipClick, handing over a fixed Boolean, String and
 * Int. It also passes sixteen shared ObjectRef boxes, a BooleanRef, four layouts, a scroll view,
 * the canvas view, two text views, the dialog and the clicked view. Its fields and argument order
 * are the same as the onSleepTimerChipClick listener's, so only the target method differs. State
 * carried across clicks lives in the Ref boxes, not in this object.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * booleanFlag, text and count are captured by value when the listener is created. Building a new
 * listener is the only way to change them.
 */
class SleepVolumeChipClickListener(
    val booleanFlag: Boolean,
    val activity: MainActivity,
    val text: String,
    val count: Int,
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
     * Each click forwards immediately and keeps no result. onSleepVolumeChipClick's return value is
     * discarded.
     */
    override fun onClick(it: View) {
        // activity is the receiver and is left out of the argument list. Everything else is passed
        // in declaration order, which matters because the sixteen ObjectRef parameters are
        // indistinguishable by type.
        this.activity.onSleepVolumeChipClick(
            this.booleanFlag,
            this.text,
            this.count,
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
