/*
 * Describes an interval walking prescription: slow and fast phases repeated for a number of sets,
 * with optional warm-up and cool-down, serializable with kotlinx.serialization. Callers can
 * compute the planned session length, reject out-of-range values with validateOrThrow, or clamp
 * them into range with sanitized. The two checks use mostly the same bounds, so changing a range
 * in one usually means changing it in the other.
 */
package com.veltador.core.algorithm.iwt

import kotlinx.serialization.Serializable

@Serializable
data class IwtPrescriptionConfig(
    val prescriptionId: String = "shinshu_iwt_standard_30m",
    val nameCn: String = "信州大学标准日式间歇走 (3+3×5组)",
    val sourceVideoUrl: String = "https://youtu.be/mr_xMFF7VOo",
    val slowDurationSec: Int = 3 * 60,
    val fastDurationSec: Int = 3 * 60,
    val totalSets: Int = 5,
    val slowTargetSpm: Int = 100,
    val fastTargetSpm: Int = 130,
    val baselineStrideMeters: Double = 0.72,
    val targetFastStrideGainMeters: Double = 0.05,
    val warmUpDurationSec: Int = 0,
    val coolDownDurationSec: Int = 0,
    val startWithFastPhase: Boolean = false,
) {
    /**
     * Negative durations count as zero and sets count as at least one, so even an unvalidated
     * config gives a non-negative total. With the defaults: (180 + 180) * 5 + 0 + 0 = 1800
     * seconds.
     */
    val totalDurationSec: Int get() {
        val warmUp = warmUpDurationSec.coerceAtLeast(0)
        val cooldown = coolDownDurationSec.coerceAtLeast(0)
        val interval = (slowDurationSec.coerceAtLeast(0) + fastDurationSec.coerceAtLeast(0)) *
            totalSets.coerceAtLeast(1)
        return warmUp + interval + cooldown
    }

    /**
     * Returns the same instance so calls can be chained. require throws IllegalArgumentException
     * at the first rule that fails, so later rules are not checked.
     */
    fun validateOrThrow(): IwtPrescriptionConfig {
        require(prescriptionId.isNotBlank()) { "prescriptionId must not be blank" }
        require(totalSets in 1..30) { "totalSets ($totalSets) must be in 1..30" }
        require(slowDurationSec in 0..(60 * 60)) { "slowDurationSec ($slowDurationSec) must be in 0..3600" }
        require(fastDurationSec in 0..(60 * 60)) { "fastDurationSec ($fastDurationSec) must be in 0..3600" }
        require(slowDurationSec + fastDurationSec >= 30) { "Each interval set must be at least 30 seconds" }
        require(warmUpDurationSec in 0..(30 * 60)) { "warmUpDurationSec ($warmUpDurationSec) must be in 0..1800" }
        require(coolDownDurationSec in 0..(30 * 60)) { "coolDownDurationSec ($coolDownDurationSec) must be in 0..1800" }
        require(slowTargetSpm in 60..155) { "slowTargetSpm ($slowTargetSpm) must be in 60..155" }
        require(fastTargetSpm in 80..190) { "fastTargetSpm ($fastTargetSpm) must be in 80..190" }
        require(fastTargetSpm >= slowTargetSpm) { "fastTargetSpm ($fastTargetSpm) must be >= slowTargetSpm ($slowTargetSpm)" }
        require(baselineStrideMeters in 0.35..1.30) { "baselineStrideMeters ($baselineStrideMeters) must be in 0.35..1.30" }
        require(targetFastStrideGainMeters in 0.0..0.30) { "targetFastStrideGainMeters ($targetFastStrideGainMeters) must be in 0.0..0.30" }
        return this
    }

    /**
     * Returns a copy with every numeric field clamped. prescriptionId, the names and
     * startWithFastPhase are left unchanged.
     */
    fun sanitized(): IwtPrescriptionConfig {
        val normalizedSlowSpm = slowTargetSpm.coerceIn(60, 155)
        // The lower bound is the already clamped slow cadence, which keeps fast at or above slow;
        // slow 170 and fast 120 both become 155.
        val normalizedFastSpm = fastTargetSpm.coerceIn(normalizedSlowSpm, 190)
        val normalizedSlowDuration = slowDurationSec.coerceIn(0, 60 * 60)
        // If the slow phase clamps to zero, the fast phase gets a 30-second floor so that each set
        // still lasts at least 30 seconds.
        val normalizedFastDuration = fastDurationSec.coerceIn(if (normalizedSlowDuration == 0) 30 else 0, 60 * 60)
        return copy(
            slowDurationSec = normalizedSlowDuration,
            fastDurationSec = normalizedFastDuration,
            totalSets = totalSets.coerceIn(1, 30),
            slowTargetSpm = normalizedSlowSpm,
            fastTargetSpm = normalizedFastSpm,
            baselineStrideMeters = baselineStrideMeters.coerceIn(0.35, 1.30),
            targetFastStrideGainMeters = targetFastStrideGainMeters.coerceIn(0.0, 0.30),
            warmUpDurationSec = warmUpDurationSec.coerceIn(0, 30 * 60),
            coolDownDurationSec = coolDownDurationSec.coerceIn(0, 30 * 60),
        )
    }
}
