/*
 * Delivers each click to MainActivity.onReplaySpeedChipClick with its 29
 * captured values and the clicked view appended. Beyond the Int, it captures an extra TextView at
 * `f$2` and holds the ScrollView at `f$22`, and it keeps no state apart from these fields.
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
class ReplaySpeedChipClickListener(@JvmField val `f$0`: MainActivity, @JvmField val `f$1`: Int, @JvmField val `f$2`: TextView, @JvmField val `f$3`: Ref.ObjectRef<*>, @JvmField val `f$4`: Ref.ObjectRef<*>, @JvmField val `f$5`: Ref.ObjectRef<*>, @JvmField val `f$6`: Ref.ObjectRef<*>, @JvmField val `f$7`: Ref.ObjectRef<*>, @JvmField val `f$8`: Ref.ObjectRef<*>, @JvmField val `f$9`: Ref.ObjectRef<*>, @JvmField val `f$10`: Ref.ObjectRef<*>, @JvmField val `f$11`: Ref.ObjectRef<*>, @JvmField val `f$12`: Ref.ObjectRef<*>, @JvmField val `f$13`: Ref.ObjectRef<*>, @JvmField val `f$14`: Ref.ObjectRef<*>, @JvmField val `f$15`: Ref.ObjectRef<*>, @JvmField val `f$16`: Ref.ObjectRef<*>, @JvmField val `f$17`: Ref.ObjectRef<*>, @JvmField val `f$18`: Ref.ObjectRef<*>, @JvmField val `f$19`: LinearLayout, @JvmField val `f$20`: LinearLayout, @JvmField val `f$21`: LinearLayout, @JvmField val `f$22`: ScrollView, @JvmField val `f$23`: Ref.BooleanRef, @JvmField val `f$24`: SleepNebulaCanvasView, @JvmField val `f$25`: LinearLayout, @JvmField val `f$26`: TextView, @JvmField val `f$27`: TextView, @JvmField val `f$28`: Dialog) : View.OnClickListener {
    /**
     * The clicked view arrives from Android and is forwarded untouched as the last argument.
     */
    override fun onClick(view: View) {
        // The arguments must keep field order, and long runs of Ref.ObjectRef<*> mean a swap among
        // them would compile but pass the wrong box.
        MainActivity.onReplaySpeedChipClick(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, view)
    }
}
