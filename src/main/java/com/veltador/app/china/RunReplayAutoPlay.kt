/*
 * Advances replay playback on a fixed 80 ms tick, adding a speed-scaled step to the shared ratio
 * and passing each new ratio to applySynchronizedReplayFrame along with the seek bar, labels and
 * chart views. The playing flag, speed and ratio are Ref holders shared with the caller, so
 * changes made elsewhere are seen on the next tick.
 */
package com.veltador.app.china

import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * 回放自动播放协程体
 *
 * 每 80ms 按倍速推进 currentReplayRatio.element, 并调用 applySynchronizedReplayFrame 同步各路视图;
 * isReplayPlaying 变为 false 时退出。
 * 推进到 1.0 时定格末帧, 然后 stopAutoPlay。
 */
internal suspend fun runReplayAutoPlay(
    record: SavedWorkoutSessionRecord,
    isReplayPlaying: Ref.BooleanRef,
    replaySpeedMultiplier: Ref.IntRef,
    currentReplayRatio: Ref.FloatRef,
    seekBar: SeekBar,
    cadListForReplay: List<Int>,
    activity: MainActivity,
    safeAltSamples: List<Float>,
    safeHrSamples: List<Int>,
    safeTrackPoints: List<TaggedGpsTrackPoint>,
    tvReplayHud: TextView,
    tvScrubberLabel: TextView,
    replayTrackView: MainActivity.LiveTrajectoryCanvasView,
    replayElevView: MainActivity.ElevationProfileCanvasView,
    replayHrView: MainActivity.HeartRateWaveformView,
    replayCadPaceView: MainActivity.CadencePaceDualChartView,
    replayAutoPlayJob: Ref.ObjectRef<Job?>,
    btnPlayPause: Button
) {
    // 帧步长 0.08, 周期上限 25, 运动时长限制在 30..1800 秒
    val workoutDuration = record.activeWorkoutSec.coerceIn(30, 1800).toFloat()
    while (isReplayPlaying.element) {
        // Because the wait comes first, the first change appears 80 ms after start, and cancelling
        // the job ends the loop at this suspension.
        delay(80L)
        // Speed and ratio are read again on every tick, so a speed change or a seek made between
        // ticks applies to the next step.
        val speed = replaySpeedMultiplier.element
        // workoutDuration is at least 30, so period is always 25. At speed 1 each tick adds
        // 0.0032, and a replay from 0 ends after 313 ticks, about 25 s. At speed 4 it ends after
        // 79 ticks, about 6.3 s.
        val period = 25f.coerceAtMost(workoutDuration)
        val progress = currentReplayRatio.element + (0.08f * speed.toFloat() / period)
        // A step that reaches or passes 1.0 is drawn as exactly 1.0, not as the overshooting
        // value.
        if (progress >= 1.0f) {
            applySynchronizedReplayFrame(
                currentReplayRatio, seekBar, record, cadListForReplay, activity,
                safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud,
                isReplayPlaying, replaySpeedMultiplier, tvScrubberLabel,
                replayTrackView, replayElevView, replayHrView, replayCadPaceView,
                1.0f, true
            )
            // 末端定格在 100%, 然后 stopAutoPlay
            stopAutoPlay(
                isReplayPlaying, replayAutoPlayJob, btnPlayPause, activity,
                currentReplayRatio, seekBar, record, cadListForReplay,
                safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud,
                replaySpeedMultiplier, tvScrubberLabel,
                replayTrackView, replayElevView, replayHrView, replayCadPaceView
            )
            // Returning right after the stop call means no further tick runs.
            return
        } else {
            applySynchronizedReplayFrame(
                currentReplayRatio, seekBar, record, cadListForReplay, activity,
                safeAltSamples, safeHrSamples, safeTrackPoints, tvReplayHud,
                isReplayPlaying, replaySpeedMultiplier, tvScrubberLabel,
                replayTrackView, replayElevView, replayHrView, replayCadPaceView,
                progress, true
            )
        }
    }
}
