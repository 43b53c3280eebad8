/*
 * Connects a button to MainActivity.onStationSelectClick for one station, identified by the fixed
 * index captured alongside the shared station list. The Ref boxes hold values the handler can read
 * and overwrite: target seconds, stage start time, four equalizer segments, guard flags and a
 * runnable slot. Any other code holding the same boxes sees those writes after the click returns.
 */
package com.veltador.app.china

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class StationSelectClickListener(
    private val stationTargetSec: Ref.IntRef,
    private val index: Int,
    private val stationNames: List<String>,
    private val stationEq: LinearLayout,
    private val stageLabel: TextView,
    private val stageStartMs: Ref.IntRef,
    private val stepHint: TextView,
    private val activity: MainActivity,
    private val cadencePrefsApplied: Ref.BooleanRef,
    private val eqSeg0: Ref.IntRef,
    private val eqSeg1: Ref.IntRef,
    private val eqSeg2: Ref.IntRef,
    private val eqSeg3: Ref.IntRef,
    private val instantActionGuard: Ref.BooleanRef,
    private val runnableRef: Ref.ObjectRef<Runnable>,
    private val hasRun: Ref.BooleanRef,
    private val manualPauseBtn: Button,
    private val speechEnabled: Boolean,
    private val runInstantTtsBtn: Button
) : View.OnClickListener {
    /**
     * index and speechEnabled are plain values fixed at construction. A different station or
     * speech setting therefore needs a new listener instance, while the boxed values can change
     * between clicks.
     */
    override fun onClick(v: View?) {
        MainActivity.onStationSelectClick(
            stationTargetSec,
            index,
            stationNames,
            stationEq,
            stageLabel,
            stageStartMs,
            stepHint,
            activity,
            cadencePrefsApplied,
            eqSeg0,
            eqSeg1,
            eqSeg2,
            eqSeg3,
            instantActionGuard,
            runnableRef,
            hasRun,
            manualPauseBtn,
            speechEnabled,
            runInstantTtsBtn,
            v
        )
    }
}
