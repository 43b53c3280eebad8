/*
 * Passes each click to MainActivity.onReplayPlayPauseClick with the 27 captured
 * values and then the clicked view. There is no Int here, and the ScrollView sits at `f$20`, after
 * the three LinearLayouts.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The vals never change after construction, but the contents of the Ref.ObjectRef and
 * Ref.BooleanRef boxes can, and every holder of the same box shares them.
 */
class ReplayPlayPauseClickListener(@JvmField val `f$0`: MainActivity, @JvmField val `f$1`: Ref.ObjectRef<*>, @JvmField val `f$2`: Ref.ObjectRef<*>, @JvmField val `f$3`: Ref.ObjectRef<*>, @JvmField val `f$4`: Ref.ObjectRef<*>, @JvmField val `f$5`: Ref.ObjectRef<*>, @JvmField val `f$6`: Ref.ObjectRef<*>, @JvmField val `f$7`: Ref.ObjectRef<*>, @JvmField val `f$8`: Ref.ObjectRef<*>, @JvmField val `f$9`: Ref.ObjectRef<*>, @JvmField val `f$10`: Ref.ObjectRef<*>, @JvmField val `f$11`: Ref.ObjectRef<*>, @JvmField val `f$12`: Ref.ObjectRef<*>, @JvmField val `f$13`: Ref.ObjectRef<*>, @JvmField val `f$14`: Ref.ObjectRef<*>, @JvmField val `f$15`: Ref.ObjectRef<*>, @JvmField val `f$16`: Ref.ObjectRef<*>, @JvmField val `f$17`: LinearLayout, @JvmField val `f$18`: LinearLayout, @JvmField val `f$19`: LinearLayout, @JvmField val `f$20`: ScrollView, @JvmField val `f$21`: Ref.BooleanRef, @JvmField val `f$22`: SleepNebulaCanvasView, @JvmField val `f$23`: LinearLayout, @JvmField val `f$24`: TextView, @JvmField val `f$25`: TextView, @JvmField val `f$26`: Dialog) : View.OnClickListener {
    /**
     * Android hands in the view the listener was attached to, and it is forwarded unchanged.
     */
    override fun onClick(view: View) {
        // The order must match the target's parameters exactly, and sixteen consecutive arguments
        // share one type, so the compiler cannot catch a swap among them.
        MainActivity.onReplayPlayPauseClick(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, view)
    }
}
