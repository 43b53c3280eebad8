/*
 * Wraps MainActivity.onSleepChartScrub as a Kotlin Function1<Float, Unit>, so code expecting a
 * Float callback can invoke it. The captured activity, canvas view, layout, text views and Ref
 * boxes are fixed at construction. Each invoke supplies only the new Float. Because the boxes are
 * shared mutable holders, values written during one call are still there on the next.
 */
package com.veltador.app.china

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SleepChartScrubCallback(
    val activity0: MainActivity,
    val canvasView1: SleepNebulaCanvasView,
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
    val linearLayout12: LinearLayout,
    val textView13: TextView,
    val textView14: TextView,
    val objectRef15: Ref.ObjectRef<*>,
    val objectRef16: Ref.ObjectRef<*>,
    val objectRef17: Ref.ObjectRef<*>,
    val objectRef18: Ref.ObjectRef<*>,
    val objectRef19: Ref.ObjectRef<*>,
    val booleanRef20: Ref.BooleanRef,
) : Function1<Float, Unit> {
    /**
     * p1 is the only input that varies per call and is passed after all captured values.
     */
    override fun invoke(p1: Float): Unit {
        // Returns the handler's own result, which is Unit as required by Function1<Float, Unit>.
        return MainActivity.onSleepChartScrub(
            activity0,
            canvasView1,
            objectRef2,
            objectRef3,
            objectRef4,
            objectRef5,
            objectRef6,
            objectRef7,
            objectRef8,
            objectRef9,
            objectRef10,
            objectRef11,
            linearLayout12,
            textView13,
            textView14,
            objectRef15,
            objectRef16,
            objectRef17,
            objectRef18,
            objectRef19,
            booleanRef20,
            p1
        )
    }
}
