/*
 * Relays a click to MainActivity.onTrackOdometerClick with a warm-up callback, node and animation
 * counters, track target and pace values, and the odometer label. Apart from the callback,
 * activity and label, every value stays mutable through its Ref box.
 */
package com.veltador.app.china

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class TrackOdometerClickListener(
    private val onRequestWarmup: Function0<Unit>,
    private val frame: Ref.IntRef,
    private val numNodes: Ref.IntRef,
    private val curNodeIdx: Ref.IntRef,
    private val animToForward: Ref.IntRef,
    private val animT: Ref.IntRef,
    private val activity: MainActivity,
    private val trackTargetM: Ref.IntRef,
    private val basePaceSec: Ref.IntRef,
    private val tvOdometer: TextView,
    private val nodeDistM: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // onRequestWarmup is only handed on here; this class never invokes it itself.
        MainActivity.onTrackOdometerClick(
            onRequestWarmup,
            frame,
            numNodes,
            curNodeIdx,
            animToForward,
            animT,
            activity,
            trackTargetM,
            basePaceSec,
            tvOdometer,
            nodeDistM,
            v
        )
    }
}
