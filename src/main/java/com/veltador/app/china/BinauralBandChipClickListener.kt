/*
 * Routes a click to MainActivity.onBinauralBandChipClick, handing over the fixed enabled flag, text
 * and index, then sixteen Ref holders, three panels, the scroll view, a BooleanRef, the canvas,
 * footer, title and subtitle views, the dialog and the clicked view, in that order. No work is
 * done here, and the handler decides what the click means. Each instance forwards its own fixed
 * text and index alongside holders and views that may also be held by other listeners.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BinauralBandChipClickListener(
    private val enabled: Boolean,
    private val activity: MainActivity,
    private val text: String,
    private val index: Int,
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
    private val holder17: Ref.ObjectRef<*>,
    private val holder18: Ref.ObjectRef<*>,
    private val holder19: Ref.ObjectRef<*>,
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
        // Parameter order here is the contract with onBinauralBandChipClick. Adding or removing a
        // captured value means changing the constructor, this call and the handler together.
        MainActivity.onBinauralBandChipClick(
            enabled,
            activity,
            text,
            index,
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
            holder17,
            holder18,
            holder19,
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
