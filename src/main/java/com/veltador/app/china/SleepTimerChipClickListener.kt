/*
 * Forwards a click to MainActivity.onSleepTimerChipClick together with a Boolean, a String and an
 * Int that are fixed when the listener is built. It also passes sixteen shared ObjectRef boxes, a
 * BooleanRef, several layouts, a scroll view, the canvas view, two text views, the dialog and the
 * clicked view. The three plain values are copies frozen at construction. The Ref boxes are shared,
 * so changes onSleepTimerChipClick makes through them reach other code holding the same boxes.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * activity comes second in the constructor but is used only as the receiver of the call.
 * booleanFlag, text and count are passed on, but activity is not.
 */
class SleepTimerChipClickListener(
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
     * Called on every click. booleanFlag, text and count never change, so repeated clicks repeat
     * the same leading arguments while the boxes may hold new contents.
     */
    override fun onClick(it: View) {
        // The leading three values go first and the view goes last. The boxes share one type, so
        // their order must match onSleepTimerChipClick's parameters exactly, because type checking
        // cannot tell them apart.
        this.activity.onSleepTimerChipClick(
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
