/*
 * Turns a click into one call to MainActivity.onCalibrationClick, passing every value captured at
 * construction and then the clicked view. The constructor only stores its arguments, and all
 * behavior lives in the called method. The Ref objects are held as boxes, not as their contents.
 * The handler therefore reads and writes the boxed values as they stand at click time, and those
 * values are shared with any other code holding the same boxes.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The sixteen holders share one type, so type checking cannot catch two of them being swapped,
 * here or in the forwarding call. Their order must match onCalibrationClick exactly.
 */
class CalibrationClickListener(
    private val activity: MainActivity,
    private val holder1: Ref.ObjectRef<*>,
    private val holder2: Ref.ObjectRef<*>,
    private val holder3: Ref.ObjectRef<*>,
    private val holder4: Ref.ObjectRef<*>,
    private val holder5: Ref.ObjectRef<*>,
    private val holder6: Ref.ObjectRef<*>,
    private val holder7: Ref.ObjectRef<*>,
    private val holder8: Ref.ObjectRef<*>,
    private val holder9: Ref.ObjectRef<*>,
    private val holder10: Ref.ObjectRef<*>,
    private val holder11: Ref.ObjectRef<*>,
    private val holder12: Ref.ObjectRef<*>,
    private val holder13: Ref.ObjectRef<*>,
    private val holder14: Ref.ObjectRef<*>,
    private val holder15: Ref.ObjectRef<*>,
    private val holder16: Ref.ObjectRef<*>,
    private val panel: LinearLayout,
    private val panel2: LinearLayout,
    private val panel3: LinearLayout,
    private val scroll: ScrollView,
    private val flag: Ref.BooleanRef,
    private val canvas: SleepNebulaCanvasView,
    private val footer: LinearLayout,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments go through in constructor order, with the clicked view appended last.
        MainActivity.onCalibrationClick(
            activity,
            holder1,
            holder2,
            holder3,
            holder4,
            holder5,
            holder6,
            holder7,
            holder8,
            holder9,
            holder10,
            holder11,
            holder12,
            holder13,
            holder14,
            holder15,
            holder16,
            panel,
            panel2,
            panel3,
            scroll,
            flag,
            canvas,
            footer,
            titleView,
            subtitleView,
            dialog,
            view
        )
    }
}
