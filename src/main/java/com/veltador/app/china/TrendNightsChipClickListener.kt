/*
 * Turns MainActivity.onTrendNightsChipClick into a View.OnClickListener by storing every value the
 * handler needs when the listener is built and passing them all back on each click. The activity,
 * index1, the dialog, the canvas view and the layout and text views stay fixed. The Ref.ObjectRef
 * and Ref.BooleanRef fields are mutable boxes, so any other listener built with the same Ref
 * instances reads and writes the same shared state through them.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TrendNightsChipClickListener(
    val activity: MainActivity,
    val index1: Int,
    val dialog2: Dialog,
    val canvasView3: SleepNebulaCanvasView,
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
    val linearLayout14: LinearLayout,
    val textView15: TextView,
    val textView16: TextView,
    val objectRef17: Ref.ObjectRef<*>,
    val objectRef18: Ref.ObjectRef<*>,
    val objectRef19: Ref.ObjectRef<*>,
    val objectRef20: Ref.ObjectRef<*>,
    val objectRef21: Ref.ObjectRef<*>,
    val booleanRef22: Ref.BooleanRef,
    val objectRef23: Ref.ObjectRef<*>,
    val linearLayout24: LinearLayout,
    val linearLayout25: LinearLayout,
    val linearLayout26: LinearLayout,
    val scrollView27: ScrollView,
) : View.OnClickListener {
    /**
     * Nothing filters or debounces clicks here, so every tap reaches the handler once, and the
     * clicked view is added as the final argument.
     */
    override fun onClick(view: View) {
        // Arguments follow constructor order by position. Because every ObjectRef is
        // star-projected, swapping two of them still compiles but hands the handler the wrong box.
        MainActivity.onTrendNightsChipClick(
            activity,
            index1,
            dialog2,
            canvasView3,
            objectRef4,
            objectRef5,
            objectRef6,
            objectRef7,
            objectRef8,
            objectRef9,
            objectRef10,
            objectRef11,
            objectRef12,
            objectRef13,
            linearLayout14,
            textView15,
            textView16,
            objectRef17,
            objectRef18,
            objectRef19,
            objectRef20,
            objectRef21,
            booleanRef22,
            objectRef23,
            linearLayout24,
            linearLayout25,
            linearLayout26,
            scrollView27,
            view
        )
    }
}
