/*
 * Connects a click to MainActivity.onSleepRecordReplayClick, passing a SleepSessionRecord, two
 * fixed Boolean flags and a large set of views and mutable Ref boxes gathered when the listener was
 * created. flag0 and flag3 are plain Booleans and cannot change afterwards. booleanRef24 is a
 * shared box whose value other holders of the same Ref can alter. The record is held by reference,
 * so the handler sees the same object on every click.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SleepRecordReplayClickListener(
    val flag0: Boolean,
    val activity1: MainActivity,
    val sleepSessionRecord2: MainActivity.SleepSessionRecord,
    val flag3: Boolean,
    val dialog4: Dialog,
    val canvasView5: SleepNebulaCanvasView,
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
    val linearLayout16: LinearLayout,
    val textView17: TextView,
    val textView18: TextView,
    val objectRef19: Ref.ObjectRef<*>,
    val objectRef20: Ref.ObjectRef<*>,
    val objectRef21: Ref.ObjectRef<*>,
    val objectRef22: Ref.ObjectRef<*>,
    val objectRef23: Ref.ObjectRef<*>,
    val booleanRef24: Ref.BooleanRef,
    val objectRef25: Ref.ObjectRef<*>,
    val linearLayout26: LinearLayout,
    val linearLayout27: LinearLayout,
    val linearLayout28: LinearLayout,
    val scrollView29: ScrollView,
) : View.OnClickListener {
    /**
     * Called on each click with the clicked view, which is appended after scrollView29 when
     * forwarding.
     */
    override fun onClick(view: View) {
        // Argument positions must stay aligned with onSleepRecordReplayClick. Two Boolean
        // parameters sit at separate positions, so swapping flag0 and flag3 would compile silently.
        MainActivity.onSleepRecordReplayClick(
            flag0,
            activity1,
            sleepSessionRecord2,
            flag3,
            dialog4,
            canvasView5,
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
            linearLayout16,
            textView17,
            textView18,
            objectRef19,
            objectRef20,
            objectRef21,
            objectRef22,
            objectRef23,
            booleanRef24,
            objectRef25,
            linearLayout26,
            linearLayout27,
            linearLayout28,
            scrollView29,
            view
        )
    }
}
