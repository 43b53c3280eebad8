/*
 * Builds a View.OnClickListener around MainActivity.onNadirClick by storing the activity, sixteen
 * ObjectRef boxes, a BooleanRef, several layouts, a scroll view, the canvas view, two text views
 * and a dialog. On a click, onClick passes each of them, in declaration order, followed by the
 * clicked view. No plain value such as a flag or index is captured, so all per-click variation
 * comes from the contents of the shared Ref boxes.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class NadirClickListener(
    val activity0: MainActivity,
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
    val linearLayout17: LinearLayout,
    val linearLayout18: LinearLayout,
    val linearLayout19: LinearLayout,
    val scrollView20: ScrollView,
    val booleanRef21: Ref.BooleanRef,
    val canvasView22: SleepNebulaCanvasView,
    val linearLayout23: LinearLayout,
    val textView24: TextView,
    val textView25: TextView,
    val dialog26: Dialog,
) : View.OnClickListener {
    /**
     * Invoked once per click on whatever view this listener is attached to, and that view is
     * handed on as the last argument.
     */
    override fun onClick(view: View) {
        // Positional forwarding of same-typed star-projected refs means the compiler cannot catch
        // a reordering, so edits must match onNadirClick exactly.
        MainActivity.onNadirClick(
            activity0,
            objectRef1,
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
            objectRef12,
            objectRef13,
            objectRef14,
            objectRef15,
            objectRef16,
            linearLayout17,
            linearLayout18,
            linearLayout19,
            scrollView20,
            booleanRef21,
            canvasView22,
            linearLayout23,
            textView24,
            textView25,
            dialog26,
            view
        )
    }
}
