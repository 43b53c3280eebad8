/*
 * Turns a click into a call to MainActivity.onBlackoutOverlayClick, passing every value captured
 * when the listener was built and then the clicked view. The sixteen ObjectRef boxes and the
 * BooleanRef are shared mutable holders. Whatever onBlackoutOverlayClick writes into their element
 * fields stays visible to every other holder of the same boxes after the click returns. The
 * layouts, scroll view, canvas view, text views and dialog are held by reference, so the listener
 * keeps them reachable for as long as it stays attached to a view.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Every field is a read-only val set once at construction. The Ref boxes they point to can still
 * change contents between clicks.
 */
class BlackoutOverlayClickListener(
    val activity: MainActivity,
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
     * Runs once per click, with it as the clicked view. Nothing is cached here, so each call sees
     * the boxes' current contents.
     */
    override fun onClick(it: View) {
        // Arguments follow the declared field order, with the view last. All sixteen boxes share
        // the type Ref.ObjectRef<*>, so swapping two of them would still type-check and would
        // quietly hand onBlackoutOverlayClick the wrong box.
        this.activity.onBlackoutOverlayClick(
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
