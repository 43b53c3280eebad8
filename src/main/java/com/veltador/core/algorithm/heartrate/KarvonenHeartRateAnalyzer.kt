/*
 * Smooths raw heart-rate samples, converts them to a fraction of the profile's heart-rate reserve,
 * and classifies that fraction into zones whose slow and fast bands are normalized on every
 * sample. processSample and reset share the smoothed value and last timestamp, so samples must
 * arrive in call order and reset starts a fresh series. updateProfile takes effect at the next
 * sample. Companion helpers step an exponential heart-rate-reserve observer independently of
 * sample rate and turn its output into small, range-limited cadence adjustments.
 */
package com.veltador.core.algorithm.heartrate

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sign

class KarvonenHeartRateAnalyzer(
    private var profile: UserPhysiologyProfile = UserPhysiologyProfile(),
    private val emaAlpha: Double = 0.35,
    private val maxPlausibleDeltaPerSec: Int = 18
) {
    /**
     * A null value or a zero lastTimestampMs makes the next sample seed the series unsmoothed. A
     * sample stamped 0 therefore causes the following sample to reseed as well.
     */
    private var smoothedBpm: Double? = null
    private var lastTimestampMs: Long = 0L

    fun updateProfile(newProfile: UserPhysiologyProfile) {
        profile = newProfile
    }

    fun processSample(
        rawBpm: Int,
        timestampMs: Long,
        isSimulated: Boolean = false
    ): HeartRateEvaluation {
        // Only the smoothing path uses the clamp to 35..230; the evaluation still reports the
        // unclamped rawBpm.
        val safeRaw = rawBpm.coerceIn(35, 230)
        val previous = smoothedBpm
        val smoothed = when {
            previous == null || lastTimestampMs == 0L -> safeRaw.toDouble()
            else -> {
                // The gap is floored at 200 ms, so duplicate or backwards timestamps still allow a
                // small step. A 1000 ms gap allows 18 bpm, and the 3 s cap limits any gap to 54
                // bpm.
                val dtSec = ((timestampMs - lastTimestampMs).coerceAtLeast(200L)).toDouble() / 1000.0
                val maxDelta = maxPlausibleDeltaPerSec * dtSec.coerceAtMost(3.0)
                // Limit implausible jumps relative to the previous smoothed value before the EMA step
                val clippedRaw = (safeRaw.toDouble()).let { rawValue ->
                    if (abs(rawValue - previous) > maxDelta) {
                        // With previous 100, raw 150 and a 1 s gap, the sample is clipped to 118,
                        // and the EMA below gives 0.35*118 + 0.65*100 = 106.3.
                        previous + sign(rawValue - previous) * maxDelta
                    } else rawValue
                }
                emaAlpha * clippedRaw + (1.0 - emaAlpha) * previous
            }
        }
        smoothedBpm = smoothed
        lastTimestampMs = timestampMs

        val smoothedInt = smoothed.roundToInt()
        // With resting 60, reserve 120 and smoothed 150, intensity is 0.75. Values below resting
        // give 0, and the result is capped at 1.25.
        val intensity = ((smoothed - profile.restingHeartRateBpm) / profile.heartRateReserve)
            .coerceIn(0.0, 1.25)

        val (slowMinNorm, slowMaxNorm) = normalizeHrReserveBand(
            requestedLower = profile.targetSlowMinRatio,
            requestedUpper = profile.targetSlowMaxRatio,
            floorLower = DEFAULT_SLOW_FLOOR_RATIO,
            safetyUpper = DEFAULT_SLOW_CEILING_RATIO,
            minBandWidth = DEFAULT_SLOW_MIN_WIDTH
        )
        val (fastMinNorm, fastMaxNorm) = normalizeHrReserveBand(
            requestedLower = profile.targetFastMinRatio,
            requestedUpper = profile.targetFastMaxRatio,
            floorLower = DEFAULT_FAST_FLOOR_RATIO,
            safetyUpper = DEFAULT_FAST_SAFETY_CEILING_RATIO,
            minBandWidth = DEFAULT_FAST_MIN_WIDTH
        )
        // Thresholds are tested in ascending order. The slow ceiling (up to 0.65) can exceed the
        // fast floor (from 0.55), in which case FAT_BURN is never reached.
        val zone = when {
            intensity < slowMinNorm -> HeartRateZone.REST_OR_BELOW
            intensity < slowMaxNorm -> HeartRateZone.WARM_UP
            intensity < fastMinNorm -> HeartRateZone.FAT_BURN
            intensity < fastMaxNorm -> HeartRateZone.AEROBIC_IWT_TARGET
            intensity < DEFAULT_FAST_SAFETY_CEILING_RATIO -> HeartRateZone.ANAEROBIC_HARD
            else -> HeartRateZone.RED_LINE_EXTREME
        }

        val fastFloor = profile.calculateTargetHr(fastMinNorm)
        val fastCeiling = profile.calculateTargetHr(fastMaxNorm)
        // Fires 0.02 of reserve before the fast band's lower bound.
        val isFastWalkQualified = intensity >= (fastMinNorm - 0.02)
        // Either an absolute bpm ceiling or an intensity at or above 0.90 of reserve triggers the
        // warning.
        val hardBrake = smoothedInt >= profile.safetyCeilingBpm ||
            zone == HeartRateZone.RED_LINE_EXTREME

        return HeartRateEvaluation(
            rawBpm = rawBpm,
            filteredBpm = smoothedInt,
            hrrIntensityRatio = (intensity * 1000).roundToInt() / 1000.0,
            zone = zone,
            isIwtFastWalkQualified = isFastWalkQualified,
            isSafetyAlertTriggered = hardBrake,
            targetIwtMinBpm = fastFloor,
            targetIwtMaxBpm = fastCeiling,
            isSimulated = isSimulated
        )
    }

    fun reset() {
        smoothedBpm = null
        lastTimestampMs = 0L
    }

    companion object {
        const val DEFAULT_SLOW_FLOOR_RATIO = 0.32
        const val DEFAULT_SLOW_CEILING_RATIO = 0.65
        const val DEFAULT_FAST_FLOOR_RATIO = 0.55
        const val DEFAULT_FAST_SAFETY_CEILING_RATIO = 0.90
        const val DEFAULT_SLOW_MIN_WIDTH = 0.06
        const val DEFAULT_FAST_MIN_WIDTH = 0.05
        const val MAX_OBSERVER_GAP_MS = 15_000L
        const val DEFAULT_TAU_FAST_ON_SEC = 30.0
        const val DEFAULT_TAU_SLOW_OFF_SEC = 42.0

        /**
         * The width is clamped to 0.03..0.15 and the ceiling is raised to fit one width above the
         * floor. The lower bound is then held between the floor and the ceiling minus the width,
         * and the upper bound stays at least one width above it. For example, requesting
         * 0.30..0.62 with the slow defaults yields 0.32..0.62.
         */
        fun normalizeHrReserveBand(
            requestedLower: Double,
            requestedUpper: Double,
            floorLower: Double = DEFAULT_FAST_FLOOR_RATIO,
            safetyUpper: Double = DEFAULT_FAST_SAFETY_CEILING_RATIO,
            minBandWidth: Double = DEFAULT_FAST_MIN_WIDTH
        ): Pair<Double, Double> {
            val width = minBandWidth.coerceIn(0.03, 0.15)
            val safeUpper = safetyUpper.coerceAtLeast(floorLower + width)
            val maxLower = (safeUpper - width).coerceAtLeast(floorLower)
            val lower = requestedLower.coerceIn(floorLower, maxLower)
            val upper = requestedUpper.coerceIn(lower + width, safeUpper)
            return lower to upper
        }

        fun stepSampleRateInvariantDualObserver(
            currentStateHrr: Double,
            targetVo2ReserveRatio: Double,
            nowUptimeMs: Long,
            lastUpdateUptimeMs: Long,
            isSlowPhase: Boolean,
            isPaused: Boolean = false,
            tauFastSec: Double = DEFAULT_TAU_FAST_ON_SEC,
            tauSlowSec: Double = DEFAULT_TAU_SLOW_OFF_SEC
        ): Pair<Double, Long> {
            val priorState = currentStateHrr.coerceIn(0.18, 0.96)
            val targetClamped = targetVo2ReserveRatio.coerceIn(0.18, 0.96)
            // When paused or never started, the state is held and the clock is re-anchored to now.
            if (isPaused || lastUpdateUptimeMs <= 0L) {
                return priorState to nowUptimeMs
            }
            val elapsedMs = nowUptimeMs - lastUpdateUptimeMs
            if (elapsedMs <= 0L) {
                // An equal timestamp keeps the old anchor, while a clock that runs backwards
                // re-anchors to now.
                return priorState to if (elapsedMs < 0L) nowUptimeMs else lastUpdateUptimeMs
            }
            // Gaps over 15 s hold the state instead of taking one large jump.
            if (elapsedMs > MAX_OBSERVER_GAP_MS) {
                return priorState to nowUptimeMs
            }
            val effectiveTau = if (isSlowPhase) tauSlowSec else tauFastSec
            val dt = elapsedMs / 1000.0
            // Because alpha = 1 - exp(-dt/tau), two 1 s steps move the state exactly as far as one
            // 2 s step. With dt 3 s and tau 30 s, alpha is about 0.095. Tau is floored at 1 s.
            val alpha = 1.0 - exp(-dt / effectiveTau.coerceAtLeast(1.0))
            val updated = (priorState + alpha * (targetClamped - priorState))
                .coerceIn(0.18, 0.96)
            return updated to nowUptimeMs
        }

        /**
         * Converts the observer's smoothed HRR ratio into Pair(delta, targetSpm).
         */
        fun solveNoBleTargetCadenceFromObserver(
            currentTargetSpm: Int,
            observerHrrRatio: Double,
            segMinRatio: Double,
            segMaxRatio: Double,
            isSlowPhase: Boolean,
            isWarmUpStage: Boolean,
            isCoolDownStage: Boolean,
            phaseElapsedSec: Int,
            stageBasePlanSpm: Int,
            activeStageMinSpm: Int,
            activeStageMaxSpm: Int,
            terrainFeedforwardSpm: Int = 0,
            strideCouplingSpm: Int = 0,
            fatigueDampingSpm: Int = 0
        ): Pair<Int, Int> {
            // Asymmetric dead bands are applied around the segment. Raising cadence waits 18 s in
            // the fast phase and 20 s in the slow phase, and the slow-phase raise is skipped
            // during cool-down. Lowering waits 22 s in the slow phase but has no wait in the fast
            // phase.
            val hrrErrorDelta = when {
                !isSlowPhase &&
                    phaseElapsedSec >= 18 &&
                    observerHrrRatio < segMinRatio - 0.04 -> 2
                !isSlowPhase &&
                    observerHrrRatio > segMaxRatio + 0.05 -> -2
                isSlowPhase &&
                    phaseElapsedSec >= 22 &&
                    observerHrrRatio > segMaxRatio + 0.06 -> -2
                isSlowPhase &&
                    !isCoolDownStage &&
                    phaseElapsedSec >= 20 &&
                    observerHrrRatio < segMinRatio - 0.05 -> 2
                else -> 0
            }
            // Warm-up and cool-down add a pull of at most 2 toward the plan, and the total is
            // clamped to -4..4.
            val deltaSpm = (
                hrrErrorDelta +
                    terrainFeedforwardSpm +
                    strideCouplingSpm +
                    fatigueDampingSpm +
                    if (isWarmUpStage || isCoolDownStage) {
                        (stageBasePlanSpm - currentTargetSpm).coerceIn(-2, 2)
                    } else {
                        0
                    }
                ).coerceIn(-4, 4)
            // Net changes of magnitude below 2 are ignored. For example, terrain +1 with no HRR
            // error leaves the target unchanged.
            if (kotlin.math.abs(deltaSpm) < 2) {
                return 0 to currentTargetSpm
            }
            // The stage range can shrink the step or, if the current target lies outside the
            // range, reverse it. For example, 118 with +4 and a maximum of 120 returns delta 2 and
            // target 120.
            val targetSpm = (currentTargetSpm + deltaSpm).coerceIn(
                activeStageMinSpm,
                activeStageMaxSpm
            )
            return (targetSpm - currentTargetSpm) to targetSpm
        }
    }
}
