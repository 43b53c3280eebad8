/*
 * Tests the Karvonen heart-rate analysis: reserve intensity, zone and IWT target band for a
 * sample, the jump clip on implausible rises, and the red-line safety alert.
 */
package com.veltador.core.algorithm.heartrate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KarvonenHeartRateAnalyzerTest {
    // Age 40 gives HRmax 208 - 28 = 180; with resting 64 the reserve is 116 bpm.
    private val profile = UserPhysiologyProfile(age = 40, restingHeartRateBpm = 64)

    @Test
    fun evaluatesReserveIntensityZoneAndTargetBand() {
        val eval = KarvonenHeartRateAnalyzer(profile).processSample(150, 1_000L)
        assertEquals(150, eval.filteredBpm)
        assertEquals(0.741, eval.hrrIntensityRatio, 1e-9) // (150 - 64) / 116
        assertEquals(HeartRateZone.AEROBIC_IWT_TARGET, eval.zone)
        assertTrue(eval.isIwtFastWalkQualified)
        assertFalse(eval.isSafetyAlertTriggered)
        assertEquals(145, eval.targetIwtMinBpm) // 64 + 0.70 × 116
        assertEquals(163, eval.targetIwtMaxBpm) // 64 + 0.85 × 116
    }

    @Test
    fun clipsImplausibleJumpsAndRaisesRedLineAlert() {
        val analyzer = KarvonenHeartRateAnalyzer(profile)
        analyzer.processSample(100, 1_000L)
        // 180 one second later is clipped to 100 + 18, then EMA: 0.35 × 118 + 0.65 × 100 = 106.3.
        val clipped = analyzer.processSample(180, 2_000L)
        assertEquals(180, clipped.rawBpm)
        assertEquals(106, clipped.filteredBpm)
        assertFalse(clipped.isIwtFastWalkQualified)

        analyzer.reset()
        // After reset the next sample seeds unsmoothed: (178 - 64) / 116 ≈ 0.98 of reserve.
        val danger = analyzer.processSample(178, 3_000L)
        assertEquals(HeartRateZone.RED_LINE_EXTREME, danger.zone)
        assertTrue(danger.isSafetyAlertTriggered)
        // A custom safety limit triggers the alert below the red line.
        val capped = KarvonenHeartRateAnalyzer(profile.copy(customSafetyLimitBpm = 140)).processSample(141, 1_000L)
        assertEquals(HeartRateZone.FAT_BURN, capped.zone)
        assertTrue(capped.isSafetyAlertTriggered)
    }
}
