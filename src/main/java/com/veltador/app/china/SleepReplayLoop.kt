/*
 * Drives sleep replay playback from a coroutine. Every 90 ms it moves the activity's shared replay
 * cursor fraction forward by a step scaled to the playback speed. It then redraws the whole sleep
 * dialog through the telemetry update function, passing it every view holder the loop was built
 * with. The cursor, play flag and speed multiplier live on MainActivity, so other code can pause
 * playback or change the speed between ticks. The loop sees any such change on its next check.
 * When the end is reached, it pins the cursor at 1, clears the play flag, renders once more and
 * exits.
 */
package com.veltador.app.china

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Advances the sleep replay cursor every 90 ms until it reaches the end, playback stops or the dialog closes. */
internal class SleepReplayLoop(
    private val activity: MainActivity,
    private val dialog: android.app.Dialog,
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
    private val activeSeekBarReplay: Ref.ObjectRef<SeekBar?>,
    private val isUpdatingReplaySeekBarProgrammatically: Ref.BooleanRef,
) {
    /**
     * The loop stops when the passed scope is cancelled, when playback is turned off on the
     * activity, or when the dialog is dismissed. All three conditions are rechecked only at the
     * top of each tick.
     */
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive && activity.isSleepReplayPlaying && dialog.isShowing) {
            delay(90)
            // The speed multiplier is clamped to 1..30, so an out-of-range value cannot freeze the
            // cursor or make it jump too far.
            val speed = activity.sleepReplaySpeedMultiplier.coerceIn(1, 30)
            // Each tick moves the cursor by 0.0032 of the replay per speed unit. At speed 1 the
            // step is 0.0032, about 313 ticks or 28 s from start to end. At speed 30 the step
            // would be 0.096, which is clamped to 0.095, about 11 ticks or 1 s.
            val step = (0.0032f * speed).coerceIn(0.002f, 0.095f)
            val nextFrac = activity.sleepReplayCursorFrac + step
            // At or past the end, the cursor is set to exactly 1 and the play flag is cleared
            // before the final render, so that render sees the finished position with playback
            // off.
            if (nextFrac >= 1f) {
                activity.sleepReplayCursorFrac = 1f
                activity.isSleepReplayPlaying = false
                MainActivity.updateLiveTelemetry(
                    activity,
                    nebulaView,
                    activeOscilloscopeView,
                    activeTvSceneBannerTitle,
                    activeTvSceneBannerDetail,
                    activeTvHrFusionLine,
                    activeTvBreathFusionLine,
                    activeTvEchoCancelLine,
                    activeScientificChartView,
                    activeMultiDayChartView,
                    activeBtnCalib,
                    activeBtnSimTest,
                    blackoutOverlay,
                    blackoutClockTv,
                    subHeaderTv,
                    activeTvReplayHeader,
                    activeTvReplayEventPill,
                    activeTvReplayReadout,
                    activeBtnReplayPlayPause,
                    activeSeekBarReplay,
                    isUpdatingReplaySeekBarProgrammatically,
                )
                break
            }
            // The new cursor is stored on the activity before rendering, because the render call
            // takes no fraction argument, only the activity and the view holders.
            activity.sleepReplayCursorFrac = nextFrac
            MainActivity.updateLiveTelemetry(
                activity,
                nebulaView,
                activeOscilloscopeView,
                activeTvSceneBannerTitle,
                activeTvSceneBannerDetail,
                activeTvHrFusionLine,
                activeTvBreathFusionLine,
                activeTvEchoCancelLine,
                activeScientificChartView,
                activeMultiDayChartView,
                activeBtnCalib,
                activeBtnSimTest,
                blackoutOverlay,
                blackoutClockTv,
                subHeaderTv,
                activeTvReplayHeader,
                activeTvReplayEventPill,
                activeTvReplayReadout,
                activeBtnReplayPlayPause,
                activeSeekBarReplay,
                isUpdatingReplaySeekBarProgrammatically,
            )
        }
    }
}
