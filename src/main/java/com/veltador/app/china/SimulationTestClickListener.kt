/*
 * Forwards a click to MainActivity.onSimulationTestClick together with the views, dialog, canvas
 * and Ref boxes it was built with, adding the clicked view as the final argument. It keeps no state
 * beyond those references. Its fields match CalibrationClickListener's, so the two listeners differ
 * only in which handler they call. Because the boxes are shared, a value the handler stores in one
 * of them is what the next click will read.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holding the panels, scroll view and dialog keeps them reachable for as long as this listener is
 * referenced.
 */
class SimulationTestClickListener(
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
        // Count and order must line up with onSimulationTestClick's parameters, because same-typed
        // holders would still compile if transposed.
        MainActivity.onSimulationTestClick(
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
