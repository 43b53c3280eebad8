/*
 * Hands each click to MainActivity.onChartModeChipClick, passing the 28
 * captured values and the clicked view. An Int comes right after the activity, then sixteen
 * Ref.ObjectRef boxes, three LinearLayouts, and the ScrollView at `f$21`.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Int in `f$1` is copied in at construction and stays the same for every click, unlike the Ref
 * boxes, whose contents are shared and can change.
 */
class ChartModeChipClickListener(@JvmField val `f$0`: MainActivity, @JvmField val `f$1`: Int, @JvmField val `f$2`: Ref.ObjectRef<*>, @JvmField val `f$3`: Ref.ObjectRef<*>, @JvmField val `f$4`: Ref.ObjectRef<*>, @JvmField val `f$5`: Ref.ObjectRef<*>, @JvmField val `f$6`: Ref.ObjectRef<*>, @JvmField val `f$7`: Ref.ObjectRef<*>, @JvmField val `f$8`: Ref.ObjectRef<*>, @JvmField val `f$9`: Ref.ObjectRef<*>, @JvmField val `f$10`: Ref.ObjectRef<*>, @JvmField val `f$11`: Ref.ObjectRef<*>, @JvmField val `f$12`: Ref.ObjectRef<*>, @JvmField val `f$13`: Ref.ObjectRef<*>, @JvmField val `f$14`: Ref.ObjectRef<*>, @JvmField val `f$15`: Ref.ObjectRef<*>, @JvmField val `f$16`: Ref.ObjectRef<*>, @JvmField val `f$17`: Ref.ObjectRef<*>, @JvmField val `f$18`: LinearLayout, @JvmField val `f$19`: LinearLayout, @JvmField val `f$20`: LinearLayout, @JvmField val `f$21`: ScrollView, @JvmField val `f$22`: Ref.BooleanRef, @JvmField val `f$23`: SleepNebulaCanvasView, @JvmField val `f$24`: LinearLayout, @JvmField val `f$25`: TextView, @JvmField val `f$26`: TextView, @JvmField val `f$27`: Dialog) : View.OnClickListener {
    /**
     * Every click repeats the same call with the same captured values, and only the view argument
     * comes from the click.
     */
    override fun onClick(view: View) {
        // Argument order mirrors field order with the view last, and since `f$2` to `f$17` share
        // one type, a swap among them would still compile.
        MainActivity.onChartModeChipClick(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, view)
    }
}
