/*
 * Tests the metabolic ledger: replayed sequence ids are booked once and energy is conserved
 * (fat + carbs = total, grams convert back to kcal), plus its ordering, pause, floor, Keytel
 * fusion and restore rules.
 */
package com.veltador.core.algorithm.metabolic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionMetabolicIncrementLedgerTest {
    private fun SessionMetabolicIncrementLedger.slice(seq: Long, kcal: Double = 0.5, hr: Int = 0) = integrateActiveSlice(
        dtActiveSec = 5.0, kinematicDeltaEnergyKcal = kcal, liveIntensityRatio = 0.65,
        isSlowRecoveryPhase = false, completedFastIntervals = 0, userWeightKg = 70.0, userAgeYears = 30,
        userIsMale = true, hasValidFreshHr = hr > 0, liveHrBpm = hr, timeSliceSeqId = seq,
    )

    @Test
    fun replayedSequenceIdsAreBookedOnceAndEnergyIsConserved() {
        val ledger = SessionMetabolicIncrementLedger()
        repeat(2) { ledger.recordIncrement(10.0, 1.0, 0.6, liveHeartRateBpm = 120, eventSeqId = 1, timeSliceSeqId = 1) }
        repeat(2) { ledger.recordStepOrAltitudeEnergyEvent(2.5, 0.3, eventSeqId = 2) }
        repeat(2) { ledger.slice(seq = 2) }
        val snap = ledger.currentSnapshot()
        assertEquals(13.0, snap.totalEnergyKcal, 1e-9)
        assertEquals(6.0, snap.activeDurationSec, 1e-9)
        assertEquals(3L, snap.snapshotVersion)
        // Fat shares: 10 × 0.664 (HRR 0.6) + 2.5 × 0.72 + 0.5 × 0.544.
        assertEquals(6.64 + 1.8 + 0.272, snap.totalFatEnergyKcal, 1e-9)
        assertEquals(snap.totalEnergyKcal, snap.totalFatEnergyKcal + snap.totalCarbsEnergyKcal, 1e-9)
        assertEquals(snap.totalFatEnergyKcal / 7.7, snap.totalFatGrams, 1e-12)
        assertTrue(ledger.verifyEnergyConservation())
        assertEquals(120, snap.sessionTimeWeightedMeanHrBpm)
    }

    @Test
    fun orderingPauseAndFloorRules() {
        val ledger = SessionMetabolicIncrementLedger()
        ledger.recordIncrement(5.0, 1.0, 0.5, eventSeqId = 5)
        // recordIncrement also refuses an id below the last one, even if never seen.
        assertEquals(5.0, ledger.recordIncrement(5.0, 0.0, 0.5, eventSeqId = 3).totalEnergyKcal, 1e-9)
        assertEquals(5.0, ledger.recordIncrement(5.0, 1.0, 0.5, isPaused = true).totalEnergyKcal, 1e-9)
        assertEquals(5.0, ledger.recordIncrement(-4.0, 0.0, 0.5).totalEnergyKcal, 1e-9)
        // The step-event path only consults the window, so id 3 is still new there.
        assertEquals(6.0, ledger.recordStepOrAltitudeEnergyEvent(1.0, 0.5, eventSeqId = 3).totalEnergyKcal, 1e-9)
        // The kinematic floor tops up, never lowers.
        assertEquals(8.0, ledger.syncPositiveKinematicFloor(8.0, 0.5, false, 0).totalEnergyKcal, 1e-9)
        assertEquals(8.0, ledger.syncPositiveKinematicFloor(2.0, 0.5, false, 0).totalEnergyKcal, 1e-9)
        assertTrue(ledger.verifyEnergyConservation())
    }

    @Test
    fun keytelFusionAndRestoreKeepReplaysOut() {
        val ledger = SessionMetabolicIncrementLedger()
        // 5 s at 120 bpm (male, 70 kg, 30 y): Keytel ≈ 0.808 kcal; 0.5 × 0.55 + 0.808 × 0.45 ≈ 0.639.
        val fused = ledger.slice(seq = 7, kcal = 0.5, hr = 120)
        assertEquals(0.639, fused.lastSliceFusedEnergyDeltaKcal, 1e-3)
        assertEquals(1, fused.keytelFusionSliceCount)

        val restored = SessionMetabolicIncrementLedger()
        restored.restoreFromSnapshot(fused)
        assertEquals(fused.totalEnergyKcal, restored.slice(seq = 7).totalEnergyKcal, 1e-12)
        // An older snapshot with no more progress is ignored.
        restored.restoreFromSnapshot(fused.copy(snapshotVersion = 1, totalEnergyKcal = 0.1, activeDurationSec = 1.0))
        assertEquals(fused.totalEnergyKcal, restored.currentSnapshot().totalEnergyKcal, 1e-12)
        assertTrue(restored.verifyEnergyConservation())
    }
}
