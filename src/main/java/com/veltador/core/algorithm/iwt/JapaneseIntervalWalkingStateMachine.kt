/*
 * Drives an interval-walking workout one second at a time: each tick maps the count of elapsed
 * seconds onto a warm-up, alternating slow and fast legs per set, and a cool-down, all computed
 * afresh from the current config. The caller must invoke start() first and then tickOneSecond()
 * once per second, while pause() and resume() only decide whether a tick advances. Each tick also
 * credits effective fast-walk seconds and picks at most one coaching cue, using streak counters
 * kept across ticks. Every tick returns an IwtWorkoutSnapshot built from the shared counters.
 */
package com.veltador.core.algorithm.iwt

import kotlin.math.roundToInt

class JapaneseIntervalWalkingStateMachine(
    private var config: IwtPrescriptionConfig = IwtPrescriptionConfig(),
) {
    /**
     * Number of seconds already consumed; the second being processed in a tick has the zero-based
     * index equal to its value before the increment.
     */
    private var elapsedTotalSec: Int = 0
    private var effectiveFastWalkSec: Int = 0
    private var isRunning: Boolean = false
    private var isPaused: Boolean = false
    /**
     * Streak counters for consecutive low-stride and low-intensity fast seconds; they reset on a
     * segment change, on low cadence, or when their cue fires.
     */
    private var lowStrideConsecutiveSec: Int = 0
    private var lowIntensityConsecutiveSec: Int = 0
    private var hasAnnouncedHrDisconnectedInSession: Boolean = false

    /**
     * Elapsed time and counters are kept, and every resolver reads config on each call, so the new
     * schedule applies from the next tick onward.
     */
    fun updatePrescriptionConfigInPlace(newConfig: IwtPrescriptionConfig) {
        config = newConfig.sanitized()
    }

    val currentPhase: IwtPhaseType
        get() = if (!isRunning && elapsedTotalSec == 0) IwtPhaseType.IDLE else resolvePhaseAt((elapsedTotalSec - 1).coerceAtLeast(0))

    fun start() {
        config = config.sanitized()
        isRunning = true
        isPaused = false
        elapsedTotalSec = 0
        effectiveFastWalkSec = 0
        lowStrideConsecutiveSec = 0
        lowIntensityConsecutiveSec = 0
        hasAnnouncedHrDisconnectedInSession = false
    }

    fun pause() {
        if (isRunning) isPaused = true
    }

    fun resume() {
        if (isRunning) isPaused = false
    }

    /**
     * Only these four fields are copied; the streak counters and the disconnect-notice flag keep
     * whatever values they already had.
     */
    fun restoreFromSnapshot(snapshot: IwtWorkoutSnapshot) {
        isRunning = snapshot.isRunning
        isPaused = snapshot.isPaused
        elapsedTotalSec = snapshot.elapsedTotalSec
        effectiveFastWalkSec = snapshot.effectiveFastWalkSeconds
    }

    fun tickOneSecond(
        actualCadenceSpm: Int,
        actualStrideMeters: Double,
        isHrQualified: Boolean,
        isHrSafetyAlert: Boolean,
        isHrConnected: Boolean = false,
    ): IwtWorkoutSnapshot {
        if (!isRunning || isPaused) {
            return buildSnapshot(activeCue = null, countdownSec = null)
        }
        // Handles ticks that arrive after the workout has ended; since isRunning becomes false,
        // later ticks take the early return above instead.
        if (elapsedTotalSec >= config.totalDurationSec) {
            isRunning = false
            return IwtWorkoutSnapshot(
                isRunning = false,
                isPaused = false,
                elapsedTotalSec = config.totalDurationSec,
                remainingTotalSec = 0,
                currentSetIndex = config.totalSets,
                totalSets = config.totalSets,
                currentPhase = IwtPhaseType.COMPLETED,
                currentSegmentStage = IwtSegmentStageType.COMPLETED,
                currentSegmentOrdinal = computeTotalSegmentCount() + 1,
                phaseElapsedSec = 0,
                phaseRemainingSec = 0,
                targetMetronomeSpm = 0,
                effectiveFastWalkSeconds = effectiveFastWalkSec,
            )
        }

        // segmentBefore is the segment of the last consumed second, and segmentAfter is the
        // segment of the second now being consumed; a mismatch marks the first second of a new
        // segment. On the very first tick both resolve second 0, so no switch cue fires at start.
        val previousSec = if (elapsedTotalSec == 0) 0 else (elapsedTotalSec - 1).coerceAtLeast(0)
        val segmentBefore = if (elapsedTotalSec == 0) {
            resolveSegmentKeyAt(0)
        } else {
            resolveSegmentKeyAt(previousSec)
        }

        // The post-increment hands back the index of the second being counted while
        // elapsedTotalSec becomes the new count.
        val sec = (elapsedTotalSec++).coerceAtLeast(0)
        val phaseAfter = resolvePhaseAt(sec)
        val segmentAfter = resolveSegmentKeyAt(sec)
        val phaseProgress = resolvePhaseProgressAt(sec)
        val phaseElapsed = phaseProgress.first
        val phaseTotal = phaseProgress.second
        val phaseRemaining = (phaseTotal - phaseElapsed).coerceAtLeast(0)

        // Reaching 92% of the fast target cadence counts as an effective fast-walk second.
        val effectiveCadenceForFastStage = actualCadenceSpm >= (config.fastTargetSpm * 0.92).roundToInt()
        // For example, with fastTargetSpm 120 the threshold is (110.4).roundToInt() = 110, so a
        // cadence of 110 credits the second even without a qualifying heart rate.
        if (phaseAfter == IwtPhaseType.FAST_WALK) {
            if (isHrQualified || effectiveCadenceForFastStage) {
                effectiveFastWalkSec += 1
            }
        }
        // The final second returns COMPLETED straight away, so no cue is evaluated on it.
        if (elapsedTotalSec >= config.totalDurationSec) {
            isRunning = false
            return IwtWorkoutSnapshot(
                isRunning = false,
                isPaused = false,
                elapsedTotalSec = config.totalDurationSec,
                remainingTotalSec = 0,
                currentSetIndex = config.totalSets,
                totalSets = config.totalSets,
                currentPhase = IwtPhaseType.COMPLETED,
                currentSegmentStage = IwtSegmentStageType.COMPLETED,
                currentSegmentOrdinal = computeTotalSegmentCount() + 1,
                phaseElapsedSec = phaseTotal,
                phaseRemainingSec = 0,
                targetMetronomeSpm = 0,
                countdownBeepSecond = null,
                effectiveFastWalkSeconds = effectiveFastWalkSec,
                activePostureCue = null,
            )
        }

        // Cue priority: a safety alert overrides everything, then a segment change, which also
        // clears both streaks, then the fast-leg checks; a tick carries at most one cue.
        var cue: PostureCueTrigger? = null
        if (isHrSafetyAlert) {
            cue = PostureCueTrigger.HEART_RATE_DANGER
        } else if (segmentBefore != segmentAfter) {
            cue = if (phaseAfter == IwtPhaseType.FAST_WALK) PostureCueTrigger.PHASE_SWITCH_TO_FAST else PostureCueTrigger.PHASE_SWITCH_TO_SLOW
            lowStrideConsecutiveSec = 0
            lowIntensityConsecutiveSec = 0
        } else if (phaseAfter == IwtPhaseType.FAST_WALK) {
            // The notice is sent at most once per session, on the sixth second of a fast leg, and
            // that tick skips the stride and intensity checks.
            if (!isHrConnected && !hasAnnouncedHrDisconnectedInSession && phaseElapsed == 6) {
                cue = PostureCueTrigger.HEART_RATE_DISCONNECTED_NOTICE
                hasAnnouncedHrDisconnectedInSession = true
            } else {
                // Below 60 spm both streaks restart and the tick returns without a cue.
                val cadenceOk = actualCadenceSpm >= 60
                if (!cadenceOk) {
                    lowStrideConsecutiveSec = 0
                    lowIntensityConsecutiveSec = 0
                    return buildSnapshot(activeCue = cue, countdownSec = if (phaseRemaining in 1..3) phaseRemaining else null, phaseElapsed = phaseElapsed, phaseRemaining = phaseRemaining)
                }
                val targetStrideFloor = config.baselineStrideMeters + config.targetFastStrideGainMeters
                // Readings of 0.25 m or less never count as low and break the streak. For example,
                // baseline 0.70 plus gain 0.10 gives a floor of 0.80, so 0.77 counts as low while
                // 0.79 does not.
                val lowStrideNow = actualStrideMeters > 0.25 && actualStrideMeters < (targetStrideFloor - 0.02)
                if (lowStrideNow) lowStrideConsecutiveSec += 1 else lowStrideConsecutiveSec = 0
                // Early in the fast phase the heart rate may lag, so cadence can still qualify the second.
                val lowIntensityNow = if (isHrConnected) {
                    // With heart rate connected, during the first 21 seconds of the leg either a
                    // qualifying heart rate or cadence avoids the low mark; from second 22 onward
                    // only heart rate does. Without heart rate, cadence alone decides.
                    if (phaseElapsed < 22) !isHrQualified && !effectiveCadenceForFastStage else !isHrQualified
                } else {
                    !effectiveCadenceForFastStage
                }
                if (lowIntensityNow) lowIntensityConsecutiveSec += 1 else lowIntensityConsecutiveSec = 0

                // The stride cue wins a tie, and the intensity cue then fires on the next second.
                // Resetting a counter when its cue fires makes the cue repeat every 12 or 15
                // seconds while the condition lasts. The arm-swing cue fires only on second 90 of
                // a fast leg when no streak cue fires.
                cue = when {
                    lowStrideConsecutiveSec == 12 -> {
                        lowStrideConsecutiveSec = 0
                        PostureCueTrigger.STRIDE_TOO_SHORT
                    }
                    lowIntensityConsecutiveSec >= 15 -> {
                        lowIntensityConsecutiveSec = 0
                        if (isHrConnected) PostureCueTrigger.INTENSITY_TOO_LOW else PostureCueTrigger.CADENCE_BELOW_TARGET_NO_HR
                    }
                    phaseElapsed == 90 -> PostureCueTrigger.ARM_SWING_WEAK
                    else -> null
                }
            }
        }
        return buildSnapshot(activeCue = cue, countdownSec = if (phaseRemaining in 1..3) phaseRemaining else null, phaseElapsed = phaseElapsed, phaseRemaining = phaseRemaining)
    }

    /**
     * For example, a 60 s warm-up, 5 sets with both legs and a 60 s cool-down give 1 + 5*2 + 1 =
     * 12 segments, so COMPLETED uses ordinal 13.
     */
    private fun computeTotalSegmentCount(): Int {
        val warm = if (config.warmUpDurationSec > 0) 1 else 0
        val cool = if (config.coolDownDurationSec > 0) 1 else 0
        val perSet = (if (config.slowDurationSec > 0) 1 else 0) + (if (config.fastDurationSec > 0) 1 else 0)
        return warm + config.totalSets.coerceAtLeast(1) * perSet.coerceAtLeast(1) + cool
    }

    /**
     * Segments are numbered from 1 in schedule order. For example, with a 60 s warm-up, 180 s slow
     * and 180 s fast legs and a slow start, second 300 gives relative 240, set 1, local 240 (not
     * under 180), so FAST_INTERVAL with ordinal 1 + 0*2 + 2 = 3.
     */
    fun resolveSegmentKeyAt(second: Int): IwtSegmentKey {
        if (second >= config.totalDurationSec) {
            return IwtSegmentKey(
                stageType = IwtSegmentStageType.COMPLETED,
                setIndex = config.totalSets.coerceAtLeast(1),
                segmentOrdinal = computeTotalSegmentCount() + 1,
            )
        }
        val warm = config.warmUpDurationSec.coerceAtLeast(0)
        val sets = config.totalSets.coerceAtLeast(1)
        val intervalDuration = (config.slowDurationSec + config.fastDurationSec).coerceAtLeast(1)
        val intervalsTotal = ((config.slowDurationSec + config.fastDurationSec) * config.totalSets).coerceAtLeast(1)
        val warmOffset = if (warm > 0) 1 else 0
        if (second < warm) {
            return IwtSegmentKey(stageType = IwtSegmentStageType.WARM_UP, setIndex = 0, segmentOrdinal = 1)
        }
        // The cool-down always takes the ordinal just after the last interval segment: warmOffset
        // + sets * per + 1.
        if (second >= warm + intervalsTotal) {
            return IwtSegmentKey(
                stageType = IwtSegmentStageType.COOL_DOWN,
                setIndex = config.totalSets.coerceAtLeast(1),
                segmentOrdinal = warmOffset + sets * ((if (config.slowDurationSec > 0) 1 else 0) + (if (config.fastDurationSec > 0) 1 else 0)).coerceAtLeast(1) + 1,
            )
        }
        val perSet = intervalDuration
        val relative = (second - warm).coerceAtLeast(0)
        // The clamp keeps the set number within totalSets even if config durations disagree with
        // totalDurationSec.
        val setIdx0 = (relative / perSet).coerceIn(0, (config.totalSets - 1).coerceAtLeast(0))
        val setNum = setIdx0 + 1
        val local = relative % perSet
        val isEarlyLeg = if (config.startWithFastPhase) local < config.fastDurationSec else local < config.slowDurationSec
        val stage = when {
            config.startWithFastPhase && isEarlyLeg -> IwtSegmentStageType.FAST_INTERVAL
            config.startWithFastPhase && !isEarlyLeg -> IwtSegmentStageType.SLOW_RECOVERY
            !config.startWithFastPhase && isEarlyLeg -> IwtSegmentStageType.SLOW_RECOVERY
            else -> IwtSegmentStageType.FAST_INTERVAL
        }
        val per = (if (config.slowDurationSec > 0) 1 else 0) + (if (config.fastDurationSec > 0) 1 else 0)
        val posInSet = if (per > 1) (if (isEarlyLeg) 1 else 2) else 1
        val ordinal = warmOffset + setIdx0 * per.coerceAtLeast(1) + posInSet
        return IwtSegmentKey(stageType = stage, setIndex = setNum, segmentOrdinal = ordinal)
    }

    /**
     * Returns a one-based second within the current phase paired with that phase's length. With
     * the example above, second 300 gives 61 to 180, leaving 119 seconds.
     */
    private fun resolvePhaseProgressAt(zeroBasedSec: Int): Pair<Int, Int> {
        val warm = config.warmUpDurationSec.coerceAtLeast(0)
        val intervalDuration = (config.slowDurationSec + config.fastDurationSec).coerceAtLeast(1)
        val intervalsTotal = ((config.slowDurationSec + config.fastDurationSec) * config.totalSets).coerceAtLeast(1)
        // Second 0 of the warm-up yields 1 to warm, so the first tick already shows one elapsed
        // second.
        if (zeroBasedSec < warm) return (zeroBasedSec + 1) to warm.coerceAtLeast(1)
        val coolDown = config.coolDownDurationSec.coerceAtLeast(0)
        if (zeroBasedSec >= warm + intervalsTotal) {
            val cooledSec = zeroBasedSec - (warm + intervalsTotal)
            return (cooledSec + 1) to coolDown.coerceAtLeast(1)
        }
        val perSet = intervalDuration
        val relativeSec = (zeroBasedSec - warm) % perSet
        return if (config.startWithFastPhase) {
            if (relativeSec < config.fastDurationSec) {
                (relativeSec + 1) to config.fastDurationSec.coerceAtLeast(1)
            } else {
                (relativeSec - config.fastDurationSec + 1) to config.slowDurationSec.coerceAtLeast(1)
            }
        } else {
            if (relativeSec < config.slowDurationSec) {
                (relativeSec + 1) to config.slowDurationSec.coerceAtLeast(1)
            } else {
                (relativeSec - config.slowDurationSec + 1) to config.fastDurationSec.coerceAtLeast(1)
            }
        }
    }

    /**
     * Warm-up and cool-down both report SLOW_WALK; only the interval legs can be FAST_WALK.
     */
    private fun resolvePhaseAt(second: Int): IwtPhaseType {
        if (second >= config.totalDurationSec) return IwtPhaseType.COMPLETED
        if (second < config.warmUpDurationSec.coerceAtLeast(0)) return IwtPhaseType.SLOW_WALK
        val warm = config.warmUpDurationSec.coerceAtLeast(0)
        val intervalDuration = (config.slowDurationSec + config.fastDurationSec).coerceAtLeast(1)
        val intervalsTotal = ((config.slowDurationSec + config.fastDurationSec) * config.totalSets).coerceAtLeast(1)
        if (second >= warm + intervalsTotal) return IwtPhaseType.SLOW_WALK
        val perSet = intervalDuration
        val relativeSec = (second - warm) % perSet
        return if (config.startWithFastPhase) {
            if (relativeSec < config.fastDurationSec) IwtPhaseType.FAST_WALK else IwtPhaseType.SLOW_WALK
        } else {
            if (relativeSec < config.slowDurationSec) IwtPhaseType.SLOW_WALK else IwtPhaseType.FAST_WALK
        }
    }

    /**
     * Phase and segment come from the last consumed second (elapsedTotalSec - 1). tickOneSecond
     * passes phaseElapsed and phaseRemaining so the snapshot matches the second it just processed.
     */
    private fun buildSnapshot(
        activeCue: PostureCueTrigger?,
        countdownSec: Int?,
        phaseElapsed: Int? = null,
        phaseRemaining: Int? = null,
    ): IwtWorkoutSnapshot {
        val warm = config.warmUpDurationSec.coerceAtLeast(0)
        val sets = config.totalSets.coerceAtLeast(1)
        val intervalDuration = (config.slowDurationSec + config.fastDurationSec).coerceAtLeast(1)
        val relativeSec = (elapsedTotalSec - 1).coerceAtLeast(0)
        // Fallback set number used when the segment key carries setIndex 0, as in the warm-up.
        val setIdxFromElapsed = ((relativeSec - warm).coerceAtLeast(0) / intervalDuration).plus(1).coerceIn(1, sets)
        val phase = if (!isRunning && elapsedTotalSec == 0) IwtPhaseType.IDLE else resolvePhaseAt(relativeSec)
        val segmentKey = if (!isRunning && elapsedTotalSec == 0) {
            IwtSegmentKey(stageType = IwtSegmentStageType.IDLE, setIndex = 0, segmentOrdinal = 0)
        } else {
            resolveSegmentKeyAt(relativeSec)
        }
        val currentTarget = when (phase) {
            IwtPhaseType.FAST_WALK -> config.fastTargetSpm
            IwtPhaseType.SLOW_WALK -> config.slowTargetSpm
            else -> 0
        }
        val phaseProgress = run {
            // Used only before the first tick, so an idle snapshot shows 0 elapsed against the
            // length of the first phase that will run.
            val initialTotal = when {
                config.warmUpDurationSec > 0 -> config.warmUpDurationSec
                config.startWithFastPhase && config.fastDurationSec > 0 -> config.fastDurationSec
                config.slowDurationSec > 0 -> config.slowDurationSec
                else -> config.fastDurationSec
            }
            if (elapsedTotalSec == 0) 0 to initialTotal else resolvePhaseProgressAt(relativeSec)
        }
        val elapsed = phaseElapsed ?: phaseProgress.first
        val remaining = phaseRemaining ?: (phaseProgress.second - phaseProgress.first).coerceAtLeast(0)
        return IwtWorkoutSnapshot(
            isRunning = isRunning,
            isPaused = isPaused,
            elapsedTotalSec = elapsedTotalSec,
            remainingTotalSec = (config.totalDurationSec - elapsedTotalSec).coerceAtLeast(0),
            currentSetIndex = segmentKey.setIndex.takeIf { it > 0 } ?: setIdxFromElapsed,
            totalSets = config.totalSets,
            currentPhase = phase,
            currentSegmentStage = segmentKey.stageType,
            currentSegmentOrdinal = segmentKey.segmentOrdinal,
            phaseElapsedSec = elapsed,
            phaseRemainingSec = remaining,
            targetMetronomeSpm = currentTarget,
            countdownBeepSecond = countdownSec,
            effectiveFastWalkSeconds = effectiveFastWalkSec,
            activePostureCue = activeCue,
        )
    }
}
