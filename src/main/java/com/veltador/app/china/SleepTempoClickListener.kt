/*
 * Forwards a click to MainActivity.onSleepTempoClick with a list captured at construction. It also
 * passes the canvas view, fifteen shared ObjectRef boxes, one layout, two text views, the
 * BooleanRef and the clicked view. It carries no dialog or scroll view. The list reference is
 * fixed, but the Ref boxes are shared and mutable.
 */
package com.veltador.app.china

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * options is stored as a List<*>, so this class makes no assumption about its element type.
 */
class SleepTempoClickListener(
    val activity: MainActivity,
    val options: List<*>,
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

    val linearLayout: LinearLayout,
    val textView1: TextView,
    val textView2: TextView,

    val objectRef11: Ref.ObjectRef<*>,
    val objectRef12: Ref.ObjectRef<*>,
    val objectRef13: Ref.ObjectRef<*>,
    val objectRef14: Ref.ObjectRef<*>,
    val objectRef15: Ref.ObjectRef<*>,

    val ref: Ref.BooleanRef
) : View.OnClickListener {
    /**
     * Every click passes the same options list, while the boxes may hold updated contents.
     */
    override fun onClick(it: View) {
        // Ten boxes, then the layout and text views, then five boxes and the BooleanRef. The view
        // comes last.
        this.activity.onSleepTempoClick(
            this.options,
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
            this.linearLayout,
            this.textView1,
            this.textView2,
            this.objectRef11,
            this.objectRef12,
            this.objectRef13,
            this.objectRef14,
            this.objectRef15,
            this.ref,
            it
        )
    }
}
