/*
 * Makes MainActivity.onBlackoutClick usable as a View.OnClickListener by storing the activity, a
 * scroll view, a dialog, the canvas view, text views, layouts and many Ref boxes, then forwarding
 * them with the clicked view on each click. The Ref.ObjectRef and Ref.BooleanRef fields let this
 * listener share live, mutable state with any code given the same boxes. The other fields are
 * fixed references taken at construction.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BlackoutClickListener(
    val activity0: MainActivity,
    val scrollView1: ScrollView,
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
) : View.OnClickListener {
    /**
     * Each click forwards the stored values unchanged, so this listener's own fields never vary
     * from one click to the next.
     */
    override fun onClick(view: View) {
        // Forwarded in constructor order with the view last; the star-projected ObjectRef types
        // give no compile-time check that each box lands in its intended handler parameter.
        MainActivity.onBlackoutClick(
            activity0,
            scrollView1,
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
            view
        )
    }
}
