/*
 * Passes a click to MainActivity.onTrendToggleClick with a different argument layout from the
 * neighbouring listeners. The dialog and canvas view come first, then ten boxes, one layout and two
 * text views, then five more boxes, the BooleanRef, the sixteenth box, three layouts and the scroll
 * view. All Ref arguments are shared holders, so onTrendToggleClick can update state that other
 * listeners built over the same boxes will later read.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The constructor order groups values differently from onBlackoutOverlayClick and
 * onSleepPauseClick. Filling it by analogy with those listeners would misplace the boxes and
 * layouts.
 */
class TrendToggleClickListener(
    val activity: MainActivity,
    val dialog: Dialog,
    val sleepNebulaCanvasView: SleepNebulaCanvasView,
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
    val linearLayout1: LinearLayout,
    val textView1: TextView,
    val textView2: TextView,
    val objectRef11: Ref.ObjectRef<*>,
    val objectRef12: Ref.ObjectRef<*>,
    val objectRef13: Ref.ObjectRef<*>,
    val objectRef14: Ref.ObjectRef<*>,
    val objectRef15: Ref.ObjectRef<*>,
    val ref: Ref.BooleanRef,
    val objectRef16: Ref.ObjectRef<*>,
    val linearLayout2: LinearLayout,
    val linearLayout3: LinearLayout,
    val linearLayout4: LinearLayout,
    val scrollView: ScrollView
) : View.OnClickListener {
    /**
     * Fires on every click. This object stores nothing between calls.
     */
    override fun onClick(it: View) {
        // The order mirrors the constructor after activity, and the view is appended last.
        this.activity.onTrendToggleClick(
            this.dialog,
            this.sleepNebulaCanvasView,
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
            this.linearLayout1,
            this.textView1,
            this.textView2,
            this.objectRef11,
            this.objectRef12,
            this.objectRef13,
            this.objectRef14,
            this.objectRef15,
            this.ref,
            this.objectRef16,
            this.linearLayout2,
            this.linearLayout3,
            this.linearLayout4,
            this.scrollView,
            it
        )
    }
}
