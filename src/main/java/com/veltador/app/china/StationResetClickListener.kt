/*
 * Forwards a click to MainActivity.onStationResetClick with a BooleanRef, four IntRef boxes and a
 * label. Values the handler writes into the boxes persist until the next click.
 */
package com.veltador.app.china

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class StationResetClickListener(
    private val flag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val index1: Ref.IntRef,
    private val index2: Ref.IntRef,
    private val label: TextView,
    private val index3: Ref.IntRef,
    private val index4: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onStationResetClick(flag, activity, index1, index2, label, index3, index4, view)
    }
}
