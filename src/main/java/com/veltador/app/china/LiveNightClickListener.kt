/*
 * Sends each click to MainActivity.onLiveNightClick with its 27 captured values and the clicked
 * view appended. The shape matches ReplayPlayPauseClickListener and ReplayRestartClickListener, and
 * only the target method differs.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The fields are vals set once, while the values inside the sixteen Ref.ObjectRef boxes and the
 * Ref.BooleanRef are read at each click, so updates made elsewhere through the same boxes show up
 * here.
 */
class LiveNightClickListener(@JvmField val activity: MainActivity, @JvmField val objectRef1: Ref.ObjectRef<*>, @JvmField val objectRef2: Ref.ObjectRef<*>, @JvmField val objectRef3: Ref.ObjectRef<*>, @JvmField val objectRef4: Ref.ObjectRef<*>, @JvmField val objectRef5: Ref.ObjectRef<*>, @JvmField val objectRef6: Ref.ObjectRef<*>, @JvmField val objectRef7: Ref.ObjectRef<*>, @JvmField val objectRef8: Ref.ObjectRef<*>, @JvmField val objectRef9: Ref.ObjectRef<*>, @JvmField val objectRef10: Ref.ObjectRef<*>, @JvmField val objectRef11: Ref.ObjectRef<*>, @JvmField val objectRef12: Ref.ObjectRef<*>, @JvmField val objectRef13: Ref.ObjectRef<*>, @JvmField val objectRef14: Ref.ObjectRef<*>, @JvmField val objectRef15: Ref.ObjectRef<*>, @JvmField val objectRef16: Ref.ObjectRef<*>, @JvmField val linearLayout1: LinearLayout, @JvmField val linearLayout2: LinearLayout, @JvmField val linearLayout3: LinearLayout, @JvmField val scrollView: ScrollView, @JvmField val booleanRef: Ref.BooleanRef, @JvmField val sleepNebulaCanvasView: SleepNebulaCanvasView, @JvmField val linearLayout4: LinearLayout, @JvmField val textView1: TextView, @JvmField val textView2: TextView, @JvmField val dialog: Dialog) : View.OnClickListener {
    /**
     * No work happens here beyond the forward, so any check on the view is up to the target.
     */
    override fun onClick(view: View) {
        // The view goes last, and the remaining arguments must stay in field order because
        // identical Ref types sit side by side.
        MainActivity.onLiveNightClick(this.activity, this.objectRef1, this.objectRef2, this.objectRef3, this.objectRef4, this.objectRef5, this.objectRef6, this.objectRef7, this.objectRef8, this.objectRef9, this.objectRef10, this.objectRef11, this.objectRef12, this.objectRef13, this.objectRef14, this.objectRef15, this.objectRef16, this.linearLayout1, this.linearLayout2, this.linearLayout3, this.scrollView, this.booleanRef, this.sleepNebulaCanvasView, this.linearLayout4, this.textView1, this.textView2, this.dialog, view)
    }
}
