/*
 * Checks the workout-history cache format of WorkoutSettlementUiAdapter: a saved record written by
 * serializeSavedWorkoutSessionsJson comes back unchanged from parseSavedWorkoutSessionsJson, even
 * when one of its figures is not finite.
 */
package com.veltador.engine

import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.api.WorkoutSavePersistenceState
import org.junit.Assert.assertEquals
import org.junit.Test

/** History cache JSON round trip. */
class WorkoutSettlementUiAdapterTest {

    /** Every field survives the compact JSON; a NaN kcal no longer empties the whole history. */
    @Test
    fun historyJsonRoundTripKeepsEveryFieldIncludingNonFiniteValues() {
        val record = SavedWorkoutSessionRecord(
            sessionId = "S1", timestampLabel = "2026-12-01 08:30", totalDurationSec = 1900,
            activeWorkoutSec = 1800, pausedDurationSec = 100, effectiveFastWalkSec = 900,
            sessionSteps = 3200, fusedDistanceMeters = 2450.5, caloriesKcal = Double.NaN,
            fatBurnGrams = 10.25, glucoseOxidizedGrams = 20.5, ascentMeters = 12.0, descentMeters = 11.5,
            maxAltMeters = 640.0, minAltMeters = 610.0, avgCadenceSpm = 112, avgHeartRateBpm = 121,
            maxHeartRateBpm = 148, hrr60DropBpm = 22, gaitCvPct = 3.5f, stepSourceMode = 1,
            trackPoints = listOf(TaggedGpsTrackPoint(36.25, 137.5, 1, 1_764_577_800_000L)),
            altitudeSamples = listOf(610.5f, 640.0f),
            altitudeMarkers = listOf(ChartVerticalEventMarker(1, 2, "FAST")),
            heartRateSamples = listOf(98, 131), heartRateMarkers = listOf(ChartVerticalEventMarker(0, 1, "SLOW")),
            cadenceSamples = listOf(100, 124), trimpScore = 41, aerobicDecouplingPct = 4.5f,
            eq6MwdMeters = 530, estimatedStrideDistanceMeters = 2400.0, snapshotVersion = 7L,
            persistenceState = WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE,
            lastSaveFailureReason = "disk full", startTimeUtcMs = 1_764_577_800_000L,
            banisterTrimp = 40.75, prescriptionId = "rx_custom", reconciliationConflictReason = "conflict"
        )

        val json = WorkoutSettlementUiAdapter.serializeSavedWorkoutSessionsJson(listOf(record), 30)

        assertEquals(listOf(record), WorkoutSettlementUiAdapter.parseSavedWorkoutSessionsJson(json))
    }
}
