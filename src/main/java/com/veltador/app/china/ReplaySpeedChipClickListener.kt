/*
 * Delivers each click to MainActivity.onReplaySpeedChipClick with its 29 captured values and the
 * clicked view appended. Beyond the Int, it captures an extra TextView (the chip) and holds the
 * ScrollView after the three LinearLayouts, and it keeps no state apart from these fields.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Int and the views are fixed per instance, but the sixteen Ref.ObjectRef boxes and the
 * Ref.BooleanRef are mutable containers, shared with any other holder.
 */
class ReplaySpeedChipClickListener(@JvmField val activity: MainActivity, @JvmField val speed: Int, @JvmField val chip: TextView, @JvmField val objectRef1: Ref.ObjectRef<*>, @JvmField val objectRef2: Ref.ObjectRef<*>, @JvmField val objectRef3: Ref.ObjectRef<*>, @JvmField val objectRef4: Ref.ObjectRef<*>, @JvmField val objectRef5: Ref.ObjectRef<*>, @JvmField val objectRef6: Ref.ObjectRef<*>, @JvmField val objectRef7: Ref.ObjectRef<*>, @JvmField val objectRef8: Ref.ObjectRef<*>, @JvmField val objectRef9: Ref.ObjectRef<*>, @JvmField val objectRef10: Ref.ObjectRef<*>, @JvmField val objectRef11: Ref.ObjectRef<*>, @JvmField val objectRef12: Ref.ObjectRef<*>, @JvmField val objectRef13: Ref.ObjectRef<*>, @JvmField val objectRef14: Ref.ObjectRef<*>, @JvmField val objectRef15: Ref.ObjectRef<*>, @JvmField val objectRef16: Ref.ObjectRef<*>, @JvmField val linearLayout1: LinearLayout, @JvmField val linearLayout2: LinearLayout, @JvmField val linearLayout3: LinearLayout, @JvmField val scrollView: ScrollView, @JvmField val booleanRef: Ref.BooleanRef, @JvmField val sleepNebulaCanvasView: SleepNebulaCanvasView, @JvmField val linearLayout4: LinearLayout, @JvmField val textView1: TextView, @JvmField val textView2: TextView, @JvmField val dialog: Dialog) : View.OnClickListener {
    /**
     * The clicked view arrives from Android and is forwarded untouched as the last argument.
     */
    override fun onClick(view: View) {
        // The arguments must keep field order, and long runs of Ref.ObjectRef<*> mean a swap among
        // them would compile but pass the wrong box.
        MainActivity.onReplaySpeedChipClick(this.activity, this.speed, this.chip, this.objectRef1, this.objectRef2, this.objectRef3, this.objectRef4, this.objectRef5, this.objectRef6, this.objectRef7, this.objectRef8, this.objectRef9, this.objectRef10, this.objectRef11, this.objectRef12, this.objectRef13, this.objectRef14, this.objectRef15, this.objectRef16, this.linearLayout1, this.linearLayout2, this.linearLayout3, this.scrollView, this.booleanRef, this.sleepNebulaCanvasView, this.linearLayout4, this.textView1, this.textView2, this.dialog, view)
    }
}
