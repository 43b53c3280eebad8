/*
 * Connects the replay dialog's seek bar to its synchronized frame renderer. When the user drags
 * the bar, its progress becomes a replay ratio and the track, elevation, heart-rate and
 * cadence/pace charts are redrawn together. Grabbing the bar first stops any running auto-play
 * job. The Ref holders are shared with the dialog, so any ratio, play-state or job changes the
 * called functions make are visible to its other handlers.
 */
package com.veltador.app.china

import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import kotlin.jvm.internal.Ref

/** Scrubs the workout replay; touching the bar stops auto-play. */
class WorkoutReplaySeekBarListener(
    private val currentReplayRatio: Ref.FloatRef,
    private val seekBar: SeekBar,
    private val record: SavedWorkoutSessionRecord,
    private val cadListForReplay: List<Int>,
    private val activity: MainActivity,
    private val safeAltSamples: List<Float>,
    private val safeHrSamples: List<Int>,
    private val safeTrackPoints: List<TaggedGpsTrackPoint>,
    private val tvReplayHud: TextView,
    private val isReplayPlaying: Ref.BooleanRef,
    private val replaySpeedMultiplier: Ref.IntRef,
    private val tvScrubberLabel: TextView,
    private val replayTrackView: MainActivity.LiveTrajectoryCanvasView,
    private val replayElevView: MainActivity.ElevationProfileCanvasView,
    private val replayHrView: MainActivity.HeartRateWaveformView,
    private val replayCadPaceView: MainActivity.CadencePaceDualChartView,
    private val replayAutoPlayJob: Ref.ObjectRef<kotlinx.coroutines.Job?>,
    private val btnPlayPause: Button,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Progress set from code is ignored, so only user input re-renders the frame here.
        if (!fromUser) {
            return
        }
        // Progress is read as thousandths and given a floor of 0.02. For example, progress 5 gives
        // 0.005, which is raised to 0.02, and progress 640 gives 0.64.
        val ratio = (progress / 1000f).coerceIn(0.02f, 1f)
        // The renderer gets this.seekBar rather than the callback parameter, so it always works on
        // the bar this listener was built for.
        applySynchronizedReplayFrame(
            currentReplayRatio,
            this.seekBar,
            record,
            cadListForReplay,
            activity,
            safeAltSamples,
            safeHrSamples,
            safeTrackPoints,
            tvReplayHud,
            isReplayPlaying,
            replaySpeedMultiplier,
            tvScrubberLabel,
            replayTrackView,
            replayElevView,
            replayHrView,
            replayCadPaceView,
            ratio,
            false,
        )
    }

    /**
     * Auto-play is stopped only while the shared play flag is set, so touching a paused bar leaves
     * the job and the button as they are.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (isReplayPlaying.element) {
            stopAutoPlay(
                isReplayPlaying,
                replayAutoPlayJob,
                btnPlayPause,
                activity,
                currentReplayRatio,
                this.seekBar,
                record,
                cadListForReplay,
                safeAltSamples,
                safeHrSamples,
                safeTrackPoints,
                tvReplayHud,
                replaySpeedMultiplier,
                tvScrubberLabel,
                replayTrackView,
                replayElevView,
                replayHrView,
                replayCadPaceView,
            )
        }
    }

    /**
     * Releasing the bar does nothing, because the frame was already redrawn for the last dragged
     * position and playback stays stopped.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
