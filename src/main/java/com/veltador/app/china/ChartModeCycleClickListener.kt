/*
 * Sends a click to MainActivity.onChartModeCycleClick with a captured list, the canvas view,
 * fifteen shared ObjectRef boxes, one layout, two text views, the BooleanRef and the clicked view.
 * Its shape matches the onSleepTempoClick listener, and only the target method differs. The list
 * reference is fixed at construction. The Ref boxes carry any state that changes between clicks.
 */
package com.veltador.app.china

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * list is typed List<*>, so elements are read as Any? by whoever consumes them.
 */
class ChartModeCycleClickListener(
    val activity: MainActivity,
    val list: List<*>,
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
     * Called for each click. Nothing is returned to the caller.
     */
    override fun onClick(it: View) {
        // The argument order must match onChartModeCycleClick's parameters, since fifteen of them
        // share the same Ref.ObjectRef<*> type.
        this.activity.onChartModeCycleClick(
            this.list,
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
