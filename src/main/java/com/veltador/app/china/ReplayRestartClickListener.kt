/*
 * Relays each click to MainActivity.onReplayRestartClick, passing the 27 captured values followed
 * by the clicked view. Its fields are typed the same way as ReplayPlayPauseClickListener's, but
 * clicks reach a different static method.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Only the references are fixed, and the Ref.ObjectRef and Ref.BooleanRef boxes carry state that
 * can change between clicks and is shared with other holders.
 */
class ReplayRestartClickListener(@JvmField val activity: MainActivity, @JvmField val objectRef1: Ref.ObjectRef<*>, @JvmField val objectRef2: Ref.ObjectRef<*>, @JvmField val objectRef3: Ref.ObjectRef<*>, @JvmField val objectRef4: Ref.ObjectRef<*>, @JvmField val objectRef5: Ref.ObjectRef<*>, @JvmField val objectRef6: Ref.ObjectRef<*>, @JvmField val objectRef7: Ref.ObjectRef<*>, @JvmField val objectRef8: Ref.ObjectRef<*>, @JvmField val objectRef9: Ref.ObjectRef<*>, @JvmField val objectRef10: Ref.ObjectRef<*>, @JvmField val objectRef11: Ref.ObjectRef<*>, @JvmField val objectRef12: Ref.ObjectRef<*>, @JvmField val objectRef13: Ref.ObjectRef<*>, @JvmField val objectRef14: Ref.ObjectRef<*>, @JvmField val objectRef15: Ref.ObjectRef<*>, @JvmField val objectRef16: Ref.ObjectRef<*>, @JvmField val linearLayout1: LinearLayout, @JvmField val linearLayout2: LinearLayout, @JvmField val linearLayout3: LinearLayout, @JvmField val scrollView: ScrollView, @JvmField val booleanRef: Ref.BooleanRef, @JvmField val sleepNebulaCanvasView: SleepNebulaCanvasView, @JvmField val linearLayout4: LinearLayout, @JvmField val textView1: TextView, @JvmField val textView2: TextView, @JvmField val dialog: Dialog) : View.OnClickListener {
    /**
     * The clicked view is not stored and is only passed along as the final argument.
     */
    override fun onClick(view: View) {
        // Fields go out in declaration order, and because objectRef1 through objectRef16 are all
        // Ref.ObjectRef<*>, reordering them would compile while handing over the wrong box.
        MainActivity.onReplayRestartClick(this.activity, this.objectRef1, this.objectRef2, this.objectRef3, this.objectRef4, this.objectRef5, this.objectRef6, this.objectRef7, this.objectRef8, this.objectRef9, this.objectRef10, this.objectRef11, this.objectRef12, this.objectRef13, this.objectRef14, this.objectRef15, this.objectRef16, this.linearLayout1, this.linearLayout2, this.linearLayout3, this.scrollView, this.booleanRef, this.sleepNebulaCanvasView, this.linearLayout4, this.textView1, this.textView2, this.dialog, view)
    }
}
