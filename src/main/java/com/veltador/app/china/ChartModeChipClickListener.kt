/*
 * Hands each click to MainActivity.onChartModeChipClick, passing the 28 captured values and the
 * clicked view. An Int comes right after the activity, then sixteen Ref.ObjectRef boxes, three
 * LinearLayouts, and the ScrollView.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Int mode is copied in at construction and stays the same for every click, unlike the Ref
 * boxes, whose contents are shared and can change.
 */
class ChartModeChipClickListener(@JvmField val activity: MainActivity, @JvmField val mode: Int, @JvmField val objectRef1: Ref.ObjectRef<*>, @JvmField val objectRef2: Ref.ObjectRef<*>, @JvmField val objectRef3: Ref.ObjectRef<*>, @JvmField val objectRef4: Ref.ObjectRef<*>, @JvmField val objectRef5: Ref.ObjectRef<*>, @JvmField val objectRef6: Ref.ObjectRef<*>, @JvmField val objectRef7: Ref.ObjectRef<*>, @JvmField val objectRef8: Ref.ObjectRef<*>, @JvmField val objectRef9: Ref.ObjectRef<*>, @JvmField val objectRef10: Ref.ObjectRef<*>, @JvmField val objectRef11: Ref.ObjectRef<*>, @JvmField val objectRef12: Ref.ObjectRef<*>, @JvmField val objectRef13: Ref.ObjectRef<*>, @JvmField val objectRef14: Ref.ObjectRef<*>, @JvmField val objectRef15: Ref.ObjectRef<*>, @JvmField val objectRef16: Ref.ObjectRef<*>, @JvmField val linearLayout1: LinearLayout, @JvmField val linearLayout2: LinearLayout, @JvmField val linearLayout3: LinearLayout, @JvmField val scrollView: ScrollView, @JvmField val booleanRef: Ref.BooleanRef, @JvmField val sleepNebulaCanvasView: SleepNebulaCanvasView, @JvmField val linearLayout4: LinearLayout, @JvmField val textView1: TextView, @JvmField val textView2: TextView, @JvmField val dialog: Dialog) : View.OnClickListener {
    /**
     * Every click repeats the same call with the same captured values, and only the view argument
     * comes from the click.
     */
    override fun onClick(view: View) {
        // Argument order mirrors field order with the view last, and since objectRef1 to objectRef16
        // share one type, a swap among them would still compile.
        MainActivity.onChartModeChipClick(this.activity, this.mode, this.objectRef1, this.objectRef2, this.objectRef3, this.objectRef4, this.objectRef5, this.objectRef6, this.objectRef7, this.objectRef8, this.objectRef9, this.objectRef10, this.objectRef11, this.objectRef12, this.objectRef13, this.objectRef14, this.objectRef15, this.objectRef16, this.linearLayout1, this.linearLayout2, this.linearLayout3, this.scrollView, this.booleanRef, this.sleepNebulaCanvasView, this.linearLayout4, this.textView1, this.textView2, this.dialog, view)
    }
}
