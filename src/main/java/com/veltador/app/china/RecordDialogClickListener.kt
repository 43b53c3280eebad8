/*
 * Forwards a click on a record dialog control to MainActivity.onRecordDialogClick. It passes the
 * same shared Ref holders and dialog views as its sibling listeners, plus a fixed flag and index
 * placed ahead of them. Only that flag and index set one instance apart from another.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The flag and index are fixed when the listener is built, so each instance keeps its own pair
 * while sharing the mutable Ref boxes and views with the other dialog listeners.
 */
class RecordDialogClickListener(
    private val flag: Boolean,
    private val activity: MainActivity,
    private val index: Int,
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
     * The flag and activity come first, then the index, then the shared state. Reordering this
     * list without changing the handler's parameters would silently pass values to the wrong slots
     * wherever the types match.
     */
    override fun onClick(v: View) = MainActivity.onRecordDialogClick(
        flag, activity, index, stateRef1, stateRef2, stateRef3, stateRef4, stateRef5, stateRef6, stateRef7, stateRef8,
        stateRef9, stateRef10, stateRef11, stateRef12, stateRef13, stateRef14, stateRef15, stateRef16,
        panel1, panel2, panel3, scrollView, flagRef, canvasView, panel4, titleView, subtitleView, dialog, v
    )
}
