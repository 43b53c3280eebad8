/*
 * Immutable, kotlinx-serializable record of a workout's state at one moment: run and pause flags,
 * total and per-phase timing, set position, phase and segment stage, metronome target, countdown
 * beep and posture cue, plus a derived key for the current segment.
 */
package com.veltador.core.algorithm.iwt

import kotlinx.serialization.Serializable

/**
 * The defaults describe an idle workout before start: 1800 seconds total over 5 sets, starting at
 * set index 1, with 180 seconds in the first phase.
 */
@Serializable
data class IwtWorkoutSnapshot(
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val elapsedTotalSec: Int = 0,
    val remainingTotalSec: Int = 1800,
    val currentSetIndex: Int = 1,
    val totalSets: Int = 5,
    val currentPhase: IwtPhaseType = IwtPhaseType.IDLE,
    val currentSegmentStage: IwtSegmentStageType = IwtSegmentStageType.IDLE,
    val currentSegmentOrdinal: Int = 0,
    val phaseElapsedSec: Int = 0,
    val phaseRemainingSec: Int = 180,
    val targetMetronomeSpm: Int = 0,
    val countdownBeepSecond: Int? = null,
    val effectiveFastWalkSeconds: Int = 0,
    val activePostureCue: PostureCueTrigger? = null,
) {
    /**
     * Rebuilt from stage, set index and ordinal on every access, so snapshots in the same segment
     * give equal keys. As a getter with no backing field, it is not serialized.
     */
    val segmentKey: IwtSegmentKey
        get() = IwtSegmentKey(currentSegmentStage, currentSetIndex, currentSegmentOrdinal)
}
