/*
 * Passes a click to MainActivity.onStationStartStopClick with a list, a container, labels, two
 * buttons, a fixed Boolean and a set of IntRef, BooleanRef and ObjectRef boxes. The boxes let the
 * handler update counters and flags that persist between clicks and are visible to other code
 * holding them.
 */
package com.veltador.app.china

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class StationStartStopClickListener(
    private val flag: Ref.BooleanRef,
    private val items: List<*>,
    private val container: LinearLayout,
    private val label: TextView,
    private val count: Ref.IntRef,
    private val valueLabel: TextView,
    private val activity: MainActivity,
    private val flag2: Ref.BooleanRef,
    private val index2: Ref.IntRef,
    private val index3: Ref.IntRef,
    private val index4: Ref.IntRef,
    private val index5: Ref.IntRef,
    private val flag3: Ref.BooleanRef,
    private val holder: Ref.ObjectRef<*>,
    private val index6: Ref.IntRef,
    private val startButton: Button,
    private val enabled: Boolean,
    private val stopButton: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The IntRef fields share a type, so nothing checks their order against
        // onStationStartStopClick's parameters.
        MainActivity.onStationStartStopClick(
            flag,
            items,
            container,
            label,
            count,
            valueLabel,
            activity,
            flag2,
            index2,
            index3,
            index4,
            index5,
            flag3,
            holder,
            index6,
            startButton,
            enabled,
            stopButton,
            view
        )
    }
}
