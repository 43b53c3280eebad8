/*
 * Lets the user scrub a sleep replay with a seek bar that runs from 0 to 1000. Touching or
 * dragging the bar pauses a running replay by clearing the activity's playing flag and cancelling
 * its ticker job. A drag then sets the activity's replay cursor fraction. After either change the
 * whole telemetry screen is redrawn through MainActivity.updateLiveTelemetry, which receives the
 * same shared Ref holders. The isUpdatingReplaySeekBarProgrammatically flag is shared with that
 * redraw, and while it is raised this listener ignores progress changes.
 */
package com.veltador.app.china

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Views are passed as Ref.ObjectRef holders rather than directly, so each redraw uses whatever
 * view, possibly null, the holder contains at that moment.
 */
internal class ReplaySeekBarListener(
    private val isUpdatingReplaySeekBarProgrammatically: Ref.BooleanRef,
    private val activity: MainActivity,
    private val nebulaView: SleepNebulaCanvasView,
    private val activeOscilloscopeView: Ref.ObjectRef<SleepBreathOscilloscopeView?>,
    private val activeTvSceneBannerTitle: Ref.ObjectRef<TextView?>,
    private val activeTvSceneBannerDetail: Ref.ObjectRef<TextView?>,
    private val activeTvHrFusionLine: Ref.ObjectRef<TextView?>,
    private val activeTvBreathFusionLine: Ref.ObjectRef<TextView?>,
    private val activeTvEchoCancelLine: Ref.ObjectRef<TextView?>,
    private val activeScientificChartView: Ref.ObjectRef<SleepScientificChartCanvasView?>,
    private val activeMultiDayChartView: Ref.ObjectRef<SleepMultiDayTrendChartView?>,
    private val activeBtnCalib: Ref.ObjectRef<TextView?>,
    private val activeBtnSimTest: Ref.ObjectRef<TextView?>,
    private val blackoutOverlay: LinearLayout,
    private val blackoutClockTv: TextView,
    private val subHeaderTv: TextView,
    private val activeTvReplayHeader: Ref.ObjectRef<TextView?>,
    private val activeTvReplayEventPill: Ref.ObjectRef<TextView?>,
    private val activeTvReplayReadout: Ref.ObjectRef<TextView?>,
    private val activeBtnReplayPlayPause: Ref.ObjectRef<TextView?>,
    private val activeSeekBarReplay: Ref.ObjectRef<SeekBar?>
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Changes made by code, and any change made while the shared flag is raised, return early,
        // so a redraw that moves the bar does not loop back into this path.
        if (!fromUser || isUpdatingReplaySeekBarProgrammatically.element) return
        // Scrubbing stops a running replay first by clearing the flag and cancelling the ticker
        // job, so the cursor set below comes from the user.
        if (activity.isSleepReplayPlaying) {
            activity.isSleepReplayPlaying = false
            activity.sleepReplayTickerJob?.cancel()
        }
        // 进度条范围 0..1000，映射为 0..1 的回放游标
        activity.sleepReplayCursorFrac = (progress / 1000f).coerceIn(0f, 1f)
        // Example: a progress of 250 gives a cursor of 0.25, and then every telemetry view in the
        // holders is refreshed.
        MainActivity.updateLiveTelemetry(
            activity = activity,
            nebulaView = nebulaView,
            activeOscilloscopeView = activeOscilloscopeView,
            activeTvSceneBannerTitle = activeTvSceneBannerTitle,
            activeTvSceneBannerDetail = activeTvSceneBannerDetail,
            activeTvHrFusionLine = activeTvHrFusionLine,
            activeTvBreathFusionLine = activeTvBreathFusionLine,
            activeTvEchoCancelLine = activeTvEchoCancelLine,
            activeScientificChartView = activeScientificChartView,
            activeMultiDayChartView = activeMultiDayChartView,
            activeBtnCalib = activeBtnCalib,
            activeBtnSimTest = activeBtnSimTest,
            blackoutOverlay = blackoutOverlay,
            blackoutClockTv = blackoutClockTv,
            subHeaderTv = subHeaderTv,
            activeTvReplayHeader = activeTvReplayHeader,
            activeTvReplayEventPill = activeTvReplayEventPill,
            activeTvReplayReadout = activeTvReplayReadout,
            activeBtnReplayPlayPause = activeBtnReplayPlayPause,
            activeSeekBarReplay = activeSeekBarReplay,
            isUpdatingReplaySeekBarProgrammatically = isUpdatingReplaySeekBarProgrammatically
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Touch-down matters only during playback. It pauses and redraws at once, so the screen,
        // including the play/pause button passed in, is shown paused before any drag arrives. When
        // the replay is already paused, nothing happens.
        if (activity.isSleepReplayPlaying) {
            activity.isSleepReplayPlaying = false
            activity.sleepReplayTickerJob?.cancel()
            MainActivity.updateLiveTelemetry(
                activity = activity,
                nebulaView = nebulaView,
                activeOscilloscopeView = activeOscilloscopeView,
                activeTvSceneBannerTitle = activeTvSceneBannerTitle,
                activeTvSceneBannerDetail = activeTvSceneBannerDetail,
                activeTvHrFusionLine = activeTvHrFusionLine,
                activeTvBreathFusionLine = activeTvBreathFusionLine,
                activeTvEchoCancelLine = activeTvEchoCancelLine,
                activeScientificChartView = activeScientificChartView,
                activeMultiDayChartView = activeMultiDayChartView,
                activeBtnCalib = activeBtnCalib,
                activeBtnSimTest = activeBtnSimTest,
                blackoutOverlay = blackoutOverlay,
                blackoutClockTv = blackoutClockTv,
                subHeaderTv = subHeaderTv,
                activeTvReplayHeader = activeTvReplayHeader,
                activeTvReplayEventPill = activeTvReplayEventPill,
                activeTvReplayReadout = activeTvReplayReadout,
                activeBtnReplayPlayPause = activeBtnReplayPlayPause,
                activeSeekBarReplay = activeSeekBarReplay,
                isUpdatingReplaySeekBarProgrammatically = isUpdatingReplaySeekBarProgrammatically
            )
        }
    }

    /**
     * Releasing the bar does not resume playback, so the replay stays paused at the last cursor.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
