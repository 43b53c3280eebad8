/*
 * Forwards a click to MainActivity.onWorkoutHistoryRefreshClick with the picked session record, the
 * shared selection boxes, and the same picker widgets and charts used by the pick listener. Unlike
 * that listener, it passes no entry position and no terrain or session lists.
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
 * Nothing here identifies a row, so the handler can act only on picked and on whatever the Ref
 * boxes hold at click time.
 */
internal class WorkoutHistoryRefreshClickListener(
    private val ux: Ref.FloatRef,
    private val entryPicked: Ref.BooleanRef,
    private val refreshHosts: Button,
    private val activity: MainActivity,
    private val r: Ref.ObjectRef<Runnable>,
    private val picked: SavedWorkoutSessionRecord,
    private val selectedMode: Ref.IntRef,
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
        // This order starts with ux and entryPicked rather than selectedMode. Because several
        // parameters share types such as List<String>, a mismatched order could still compile, so
        // it must follow onWorkoutHistoryRefreshClick's parameter list.
        MainActivity.onWorkoutHistoryRefreshClick(
            ux,
            entryPicked,
            refreshHosts,
            activity,
            r,
            picked,
            selectedMode,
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
