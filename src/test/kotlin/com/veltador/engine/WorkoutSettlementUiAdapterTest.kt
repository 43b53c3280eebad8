/*
 * Drives WorkoutSettlementUiAdapter with the engine that getInstance builds under Robolectric: the
 * stop-and-save outcome applied to the saved list, reconcile-and-retry of a pending record, the
 * history cache committed to SharedPreferences and read back, the dashboard statistics, and the
 * cross-store conflict detection the saves rest on.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.api.WorkoutSavePersistenceState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test gets a fresh engine and database from freshEngine, and tearDown discards any session
 * still open.
 */
@RunWith(RobolectricTestRunner::class)
class WorkoutSettlementUiAdapterTest {
    private lateinit var engine: WalkingEngineServiceImpl

    @Before
    fun setUp() {
        engine = freshEngine()
    }

    @After
    fun tearDown() = runBlocking<Unit> { engine.discardWorkout() }

    /** A verification session with four steps and one tick, frozen but not saved. */
    private fun frozenSession(id: String): AuthoritativeWorkoutSettlement {
        // The fixed id lets the settlement and the later Room queries refer to it by name. Four
        // steps 500 ms apart are followed by one authoritative tick at monotonic 13 000 ms. The
        // frozen settlement is returned without any save.
        engine.initializeActiveSessionForVerification(fixedSessionId = id)
        (1..4).forEach { engine.step(10_000L + it * 500L) }
        engine.stepAuthoritativeOneSecondTick(System.currentTimeMillis(), 13_000L)
        return engine.freezeAndSettleAuthoritativeSession()
    }

    /** The app's stop path: freeze, stop-and-save, then the outcome marks the record SAVED; a failed save stays retryable. */
    @Test
    fun stopAndSaveOutcomeIsAppliedToSavedRecords() = runBlocking {
        // Starts a real interval workout, so the one-second loop runs. Waiting for one elapsed
        // second gives the settlement some active time.
        engine.startIntervalWorkout(IwtPrescriptionConfig())
        (1..3).forEach { engine.step(10_000L + it * 500L) }
        awaitTrue { engine.liveTelemetry.value.iwtSnapshot.elapsedTotalSec >= 1 }
        // Freezes first, as the app's stop path does, so the same settlement is both saved by
        // stopAndSaveWorkout and handed to the adapter.
        val settlement = engine.freezeAndSettleAuthoritativeSession()
        val records = mutableListOf<SavedWorkoutSessionRecord>()

        // The adapter builds a record from the settlement, takes its state from the save result
        // and adds it to the list. A successful result gives SAVED with the three steps.
        val saved = WorkoutSettlementUiAdapter.applyStopAndSaveOutcomeToSavedRecords(engine, records, settlement, engine.stopAndSaveWorkout())

        assertEquals(WorkoutSavePersistenceState.SAVED, saved.persistenceState)
        assertEquals(3, saved.sessionSteps)
        assertEquals(listOf(saved), records)
        // A failure result for another session id gives a retryable record. The exception's
        // message becomes its failure reason.
        val failed = WorkoutSettlementUiAdapter.applyStopAndSaveOutcomeToSavedRecords(
            engine, records, settlement.copy(sessionId = "other"), Result.failure(IllegalStateException("disk full"))
        )
        assertEquals(WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE, failed.persistenceState)
        assertEquals("disk full", failed.lastSaveFailureReason)
    }

    /** A record still pending is saved by the reconcile pass and comes back SAVED. */
    @Test
    fun reconcileRetriesPendingSaveAndPromotesTheRecord() = runBlocking {
        // A frozen settlement with no Room row yet. The record built from it starts as
        // PENDING_SAVE.
        val settlement = frozenSession("pending")
        val records = mutableListOf(
            WorkoutSettlementUiAdapter.buildSavedRecordFromSettlement(settlement, persistenceState = WorkoutSavePersistenceState.PENDING_SAVE)
        )

        // The reconcile pass saves the pending settlement through the engine and leaves one record
        // in the list, now SAVED. The Room row holds the four steps.
        WorkoutSettlementUiAdapter.reconcileAndRetrySavedWorkoutSessions(engine, records)

        assertEquals(WorkoutSavePersistenceState.SAVED, records.single().persistenceState)
        assertEquals(4, engine.queryRoomSessionByIdStrict("pending").getOrThrow()!!.totalSteps)
    }

    /** Saved sessions make up the dashboard: verified totals, the 7-day steps and the streak. */
    @Test
    fun dashboardStatisticsCountTheSavedSession() = runBlocking {
        // One saved session with four steps made today. An empty record list is passed, so the
        // counts below come from that saved session: one verified session, four steps within the
        // 7-day window, and a one-day streak.
        engine.startIntervalWorkout(IwtPrescriptionConfig())
        (1..4).forEach { engine.step(10_000L + it * 500L) }
        awaitTrue { engine.liveTelemetry.value.iwtSnapshot.elapsedTotalSec >= 1 }
        engine.stopAndSaveWorkout().getOrThrow()
        val stats = WorkoutSettlementUiAdapter.computeAuthoritativeAggregateStatsSuspend(engine, emptyList())
        assertEquals(1, stats.verifiedSavedSessionCount)
        assertEquals(4, stats.verifiedSavedTotalSteps)
        assertEquals(4, stats.dailyStepsLast7Days.sum())
        assertEquals(1, stats.currentConsecutiveStreakDays)
    }

    /** Room and the frozen settlement must agree field by field; one differing figure is named. */
    @Test
    fun crossStoreConflictNamesTheDifferingField() = runBlocking {
        val settlement = frozenSession("conflict")
        // Writes the frozen settlement to Room, so the row read back must match it in every
        // compared field.
        engine.repairOrPersistAuthoritativeSettlement(settlement).getOrThrow()
        val row = engine.queryRoomSessionByIdStrict("conflict").getOrThrow()!!

        assertTrue(WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(row, settlement))
        // Changing only totalSteps yields a single conflict string naming the field with its
        // frozen and Room values, and the same change makes the match check false.
        assertEquals(
            listOf("sessionSteps(frozen=4,room=5)"),
            WorkoutSettlementUiAdapter.detectCrossStoreConflicts(settlement, row.copy(totalSteps = 5))
        )
        assertFalse(WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(row.copy(totalSteps = 5), settlement))
    }

    /** The history cache goes through SharedPreferences whole, even with a non-finite figure. */
    @Test
    fun historyCacheCommitReadsBackEveryField() {
        // Every field is filled, including NaN calories, markers, samples and a retryable state
        // with a failure reason, so the list comparison after the round trip covers all of them.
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
        // A preferences file of its own. The commit stores the whole list as one JSON string under
        // a versioned key.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("history", Context.MODE_PRIVATE)

        WorkoutSettlementUiAdapter.commitSavedRecordsToSharedPreferences(prefs, listOf(record)).getOrThrow()

        // The raw string is read back by key and parsed. The result must equal the committed list.
        val stored = prefs.getString("saved_workout_sessions_json_v51", null)!!
        assertEquals(listOf(record), WorkoutSettlementUiAdapter.parseSavedWorkoutSessionsJson(stored))
    }
}
