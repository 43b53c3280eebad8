/*
 * Forwards every click to the static MainActivity.onSleepSectionChipClick, passing the 28 values
 * captured at construction and then the clicked view. It holds no state of its own, so anything
 * that changes between clicks lives in the views or inside the Ref boxes.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Every field is a fixed val, but the sixteen Ref.ObjectRef holders and the Ref.BooleanRef are
 * shared boxes, so a value one holder stores is seen by the next click.
 */
class SleepSectionChipClickListener(@JvmField val activity: MainActivity, @JvmField val section: Int, @JvmField val scrollView: ScrollView, @JvmField val objectRef1: Ref.ObjectRef<*>, @JvmField val objectRef2: Ref.ObjectRef<*>, @JvmField val objectRef3: Ref.ObjectRef<*>, @JvmField val objectRef4: Ref.ObjectRef<*>, @JvmField val objectRef5: Ref.ObjectRef<*>, @JvmField val objectRef6: Ref.ObjectRef<*>, @JvmField val objectRef7: Ref.ObjectRef<*>, @JvmField val objectRef8: Ref.ObjectRef<*>, @JvmField val objectRef9: Ref.ObjectRef<*>, @JvmField val objectRef10: Ref.ObjectRef<*>, @JvmField val objectRef11: Ref.ObjectRef<*>, @JvmField val objectRef12: Ref.ObjectRef<*>, @JvmField val objectRef13: Ref.ObjectRef<*>, @JvmField val objectRef14: Ref.ObjectRef<*>, @JvmField val objectRef15: Ref.ObjectRef<*>, @JvmField val objectRef16: Ref.ObjectRef<*>, @JvmField val linearLayout1: LinearLayout, @JvmField val linearLayout2: LinearLayout, @JvmField val linearLayout3: LinearLayout, @JvmField val booleanRef: Ref.BooleanRef, @JvmField val sleepNebulaCanvasView: SleepNebulaCanvasView, @JvmField val linearLayout4: LinearLayout, @JvmField val textView1: TextView, @JvmField val textView2: TextView, @JvmField val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments follow field order with the view last, and many neighbours share the type
        // Ref.ObjectRef<*>, so swapping two still compiles but passes the wrong box.
        MainActivity.onSleepSectionChipClick(this.activity, this.section, this.scrollView, this.objectRef1, this.objectRef2, this.objectRef3, this.objectRef4, this.objectRef5, this.objectRef6, this.objectRef7, this.objectRef8, this.objectRef9, this.objectRef10, this.objectRef11, this.objectRef12, this.objectRef13, this.objectRef14, this.objectRef15, this.objectRef16, this.linearLayout1, this.linearLayout2, this.linearLayout3, this.booleanRef, this.sleepNebulaCanvasView, this.linearLayout4, this.textView1, this.textView2, this.dialog, view)
    }
}
