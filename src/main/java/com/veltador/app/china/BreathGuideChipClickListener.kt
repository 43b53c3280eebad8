/*
 * Adapts MainActivity.onBreathGuideChipClick to View.OnClickListener by holding its arguments as
 * constructor fields and forwarding them, plus the clicked view, on each click. flag0, text2 and
 * index3 are captured by value, so they keep the state they had when the listener was created. The
 * many Ref boxes and the BooleanRef can be changed through shared references between clicks. The
 * stored Dialog, views and activity stay referenced for as long as this listener is reachable.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BreathGuideChipClickListener(
    val flag0: Boolean,
    val activity1: MainActivity,
    val text2: String,
    val index3: Int,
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
    val objectRef17: Ref.ObjectRef<*>,
    val objectRef18: Ref.ObjectRef<*>,
    val objectRef19: Ref.ObjectRef<*>,
    val linearLayout20: LinearLayout,
    val linearLayout21: LinearLayout,
    val linearLayout22: LinearLayout,
    val scrollView23: ScrollView,
    val booleanRef24: Ref.BooleanRef,
    val canvasView25: SleepNebulaCanvasView,
    val linearLayout26: LinearLayout,
    val textView27: TextView,
    val textView28: TextView,
    val dialog29: Dialog,
) : View.OnClickListener {
    /**
     * Each call forwards the same stored references, so differences between clicks can only come
     * from what the Ref boxes hold at that moment.
     */
    override fun onClick(view: View) {
        // The parameter order here must stay in step with onBreathGuideChipClick, with the view
        // appended last after dialog29.
        MainActivity.onBreathGuideChipClick(
            flag0,
            activity1,
            text2,
            index3,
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
            objectRef17,
            objectRef18,
            objectRef19,
            linearLayout20,
            linearLayout21,
            linearLayout22,
            scrollView23,
            booleanRef24,
            canvasView25,
            linearLayout26,
            textView27,
            textView28,
            dialog29,
            view
        )
    }
}
