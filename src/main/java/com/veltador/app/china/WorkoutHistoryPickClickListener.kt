/*
 * Handles a tap on one picker entry by passing its fixed position idx, the session picked for it,
 * and the full set of picker widgets and chart views to MainActivity.onWorkoutHistoryPickClick.
 * Selection state travels in Ref boxes. Whatever the handler writes to selectedMode or
 * entryPicked stays visible to every other holder of those boxes after the click.
 */
package com.veltador.app.china

import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.api.SavedWorkoutSessionRecord
import kotlin.jvm.internal.Ref

/**
 * idx and picked are plain immutable captures, so each entry in the picker needs its own instance
 * of this listener.
 */
internal class WorkoutHistoryPickClickListener(
    private val selectedMode: Ref.IntRef,
    private val idx: Int,
    private val entryPicked: Ref.BooleanRef,
    private val ux: Ref.FloatRef,
    private val terrains: List<String>,
    private val sessions: List<SavedWorkoutSessionRecord>,
    private val activity: MainActivity,
    private val refreshHosts: Button,
    private val r: Ref.ObjectRef<Runnable>,
    private val picked: SavedWorkoutSessionRecord,
    private val pickHost: SeekBar,
    private val modes: List<String>,
    private val terrainItemModes: List<String>,
    private val terrainModeScroll: List<HorizontalScrollView?>,
    private val terrainModeWheels: List<LinearLayout?>,
    private val pickerHrInfo: TextView,
    private val pickerAnalysis: TextView,
    private val pickerMapTrack: MainActivity.LiveTrajectoryCanvasView,
    private val pickerElevation: MainActivity.ElevationProfileCanvasView,
    private val pickerHrWave: MainActivity.HeartRateWaveformView,
    private val pickerCadencePace: MainActivity.CadencePaceDualChartView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // terrainModeScroll and terrainModeWheels are lists of nullable views, and the handler
        // receives those slots exactly as supplied, including any null entries.
        MainActivity.onWorkoutHistoryPickClick(
            selectedMode,
            idx,
            entryPicked,
            ux,
            terrains,
            sessions,
            activity,
            refreshHosts,
            r,
            picked,
            pickHost,
            modes,
            terrainItemModes,
            terrainModeScroll,
            terrainModeWheels,
            pickerHrInfo,
            pickerAnalysis,
            pickerMapTrack,
            pickerElevation,
            pickerHrWave,
            pickerCadencePace,
            v
        )
    }
}
