/*
 * Holds a serializable user profile whose derived heart rates are recomputed on every read rather
 * than stored. The maximum rate feeds the reserve, and the reserve feeds calculateTargetHr. The
 * safety ceiling calls calculateTargetHr at 0.90 unless a custom limit is set, so changing age or
 * resting rate shifts all of them together.
 */
package com.veltador.core.algorithm.heartrate

import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * User Physiology Profile: holds user baseline measurements used for
 * heart rate reserve (HRR) calculation, maximal heart rate and
 * target intensity heart rates.
 */
@Serializable
data class UserPhysiologyProfile(
    val age: Int = 35,
    val weightKg: Double = 68.0,
    val heightCm: Double = 172.0,
    val restingHeartRateBpm: Int = 65,
    val isMale: Boolean = true,
    val customMaxHeartRateBpm: Int? = null,
    val customSafetyLimitBpm: Int? = null,
    val targetSlowMinRatio: Double = 0.40,
    val targetSlowMaxRatio: Double = 0.50,
    val targetFastMinRatio: Double = 0.70,
    val targetFastMaxRatio: Double = 0.85
) {
    /**
     * Custom max heart rate if set, otherwise Tanaka's empirical max heart rate equation:
     * HRmax = 208.0 - (0.7 * age)
     */
    val maxHeartRateBpm: Int
        get() = customMaxHeartRateBpm ?: (208.0 - (0.7 * age)).roundToInt()

    /**
     * Margin between resting heart rate and max heart rate, never below 40 bpm.
     */
    val heartRateReserve: Int
        get() = (maxHeartRateBpm - restingHeartRateBpm).coerceAtLeast(40)

    /**
     * Cardiovascular safety limit: the custom limit if set, otherwise 90% of the heart rate reserve above resting.
     */
    val safetyCeilingBpm: Int
        get() = customSafetyLimitBpm ?: calculateTargetHr(0.90)

    /**
     * Resolves target heart rate for a relative intensity of the heart rate reserve (0.0 to 1.0)
     */
    fun calculateTargetHr(intensity: Double): Int {
        // With the defaults, age 35 gives 208 - 24.5 = 183.5, which rounds to 184, and the reserve
        // is 184 - 65 = 119; intensity 0.90 then gives 65 + 107.1 = 172.1, returned as 172.
        // Intensity is not clamped here.
        return (restingHeartRateBpm + (heartRateReserve * intensity)).roundToInt()
    }
}
