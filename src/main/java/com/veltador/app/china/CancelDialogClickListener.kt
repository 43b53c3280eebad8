/*
 * Forwards a click on a cancel dialog control to MainActivity.onCancelDialogClick. It passes the
 * activity, sixteen shared state holders, the panels, scroll view, boolean holder, canvas view,
 * text views, dialog and clicked view. The listener adds no behaviour of its own.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Shares the same Ref instances as the other dialog listeners, so any state the cancel handler
 * resets through them is visible to those listeners on their next click.
 */
class CancelDialogClickListener(
    private val activity: MainActivity,
    private val stateRef1: Ref.ObjectRef<*>,
    private val stateRef2: Ref.ObjectRef<*>,
    private val stateRef3: Ref.ObjectRef<*>,
    private val stateRef4: Ref.ObjectRef<*>,
    private val stateRef5: Ref.ObjectRef<*>,
    private val stateRef6: Ref.ObjectRef<*>,
    private val stateRef7: Ref.ObjectRef<*>,
    private val stateRef8: Ref.ObjectRef<*>,
    private val stateRef9: Ref.ObjectRef<*>,
    private val stateRef10: Ref.ObjectRef<*>,
    private val stateRef11: Ref.ObjectRef<*>,
    private val stateRef12: Ref.ObjectRef<*>,
    private val stateRef13: Ref.ObjectRef<*>,
    private val stateRef14: Ref.ObjectRef<*>,
    private val stateRef15: Ref.ObjectRef<*>,
    private val stateRef16: Ref.ObjectRef<*>,
    private val panel1: LinearLayout,
    private val panel2: LinearLayout,
    private val panel3: LinearLayout,
    private val scrollView: ScrollView,
    private val flagRef: Ref.BooleanRef,
    private val canvasView: SleepNebulaCanvasView,
    private val panel4: LinearLayout,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val dialog: Dialog
) : View.OnClickListener {

    /**
     * The arguments are positional and the clicked view is passed last, so this order must match
     * the handler's parameter list exactly.
     */
    override fun onClick(v: View) = MainActivity.onCancelDialogClick(
        activity, stateRef1, stateRef2, stateRef3, stateRef4, stateRef5, stateRef6, stateRef7, stateRef8,
        stateRef9, stateRef10, stateRef11, stateRef12, stateRef13, stateRef14, stateRef15, stateRef16,
        panel1, panel2, panel3, scrollView, flagRef, canvasView, panel4, titleView, subtitleView, dialog, v
    )
}
