/*
 * Drives the walking engine through IWalkingEngineService as WalkingEngineServiceImpl.getInstance
 * builds it under Robolectric (disk snapshot store, Room, router registration): the 1 Hz loop
 * through the interval phases, pause and resume, stop-and-save into Room, discard, crash recovery
 * of a running session and of a frozen settlement with the retry that saves it, sensor and heart
 * rate ingest with the routed health hub and map service streams, and the step de-duplication
 * windows.
 */
package com.veltador.engine

import android.os.Looper
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.api.IHealthHubService
import com.veltador.core.api.IMapService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.StepEventSource
import com.veltador.core.api.StepObservation
import com.veltador.core.router.VeltaDorRouter
import com.veltador.module.health.BleGattHeartRateManager
import com.veltador.module.health.HealthHubServiceImpl
import com.veltador.module.map.GoogleMapServiceImpl
import com.veltador.core.storage.VeltaDorDatabase
import com.veltador.core.storage.WorkoutSessionEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** Forgets the process-wide engine (and database), as a process restart would. */
internal fun dropEngineSingleton(alsoDatabase: Boolean) {
    WalkingEngineServiceImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    if (alsoDatabase) {
        VeltaDorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as VeltaDorDatabase?)?.close()
            set(null, null)
        }
    }
}

/** A fresh engine exactly as the app gets it; the metronome loop paces itself without audio output. */
internal fun freshEngine(): WalkingEngineServiceImpl {
    ShadowAudioTrack.enableIllegalStateOnPlay(true)
    PcmHardwareClockMetronome.markHapticPulseBlankingWindow(0)
    dropEngineSingleton(alsoDatabase = true)
    return WalkingEngineServiceImpl.getInstance(RuntimeEnvironment.getApplication())
}

/** Waits in real time (the engine's loops run on real dispatchers), idling the main looper. */
internal fun awaitTrue(timeoutMs: Long = 6_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** One step frame with a GPS fix, as the foreground service sends it. */
internal fun WalkingEngineServiceImpl.step(atMs: Long, source: StepEventSource = StepEventSource.HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE) =
    ingestRawSensorFrame(
        rawLatWgs84 = 36.1 + atMs * 1e-8, rawLngWgs84 = 138.0, gpsHorizontalAccuracyMeters = 5f,
        stepsDelta = 1, cadenceSpm = 110, stepSource = source, monotonicTimestampMs = atMs,
    )

@RunWith(RobolectricTestRunner::class)
class WalkingEngineServiceImplTest {
    private lateinit var engine: WalkingEngineServiceImpl

    @Before
    fun setUp() {
        engine = freshEngine()
    }

    @After
    fun tearDown() = runBlocking<Unit> {
        engine.discardWorkout()
        VeltaDorRouter.unregisterService(IHealthHubService::class)
        VeltaDorRouter.unregisterService(IMapService::class)
    }

    /** getInstance registers the engine; its own loop ticks at 1 Hz through slow, fast, completion and auto-save. */
    @Test
    fun intervalWorkoutTicksThroughPhasesAndSavesOnCompletion() = runBlocking {
        val routed = VeltaDorRouter.getService(IWalkingEngineService::class)
        assertTrue(routed === engine)
        routed.startIntervalWorkout(IwtPrescriptionConfig(slowDurationSec = 1, fastDurationSec = 2, totalSets = 1))
        val id = routed.liveTelemetry.value.sessionId
        assertEquals(IwtPhaseType.SLOW_WALK, routed.liveTelemetry.value.iwtSnapshot.currentPhase)

        awaitTrue { routed.liveTelemetry.value.iwtSnapshot.currentPhase == IwtPhaseType.FAST_WALK }
        assertEquals(2, routed.liveTelemetry.value.iwtSnapshot.elapsedTotalSec)
        awaitTrue { !routed.liveTelemetry.value.iwtSnapshot.isRunning }
        awaitTrue { runBlocking { engine.isSessionPersistedInDatabase(id) } }
        assertEquals(IwtPhaseType.COMPLETED, routed.liveTelemetry.value.iwtSnapshot.currentPhase)
        assertEquals(3, engine.queryRoomSessionByIdStrict(id).getOrThrow()!!.activeDurationSec)
    }

    /** Pause holds the clock and silences the target; resume restores the phase target and the ticks. */
    @Test
    fun pauseHoldsTheClockAndResumeRestartsIt() = runBlocking {
        engine.startIntervalWorkout(IwtPrescriptionConfig())
        engine.pauseWorkout()
        val paused = engine.liveTelemetry.value.iwtSnapshot
        assertTrue(paused.isPaused)
        assertEquals(0, engine.metronome.currentTargetSpm())
        Thread.sleep(1_300)
        assertEquals(0, engine.liveTelemetry.value.iwtSnapshot.elapsedTotalSec)
        assertTrue(engine.snapshotStore.restoreCrashRecoveryBundle()!!.latestIwtSnapshot.isPaused)

        engine.resumeWorkout()
        assertEquals(100, engine.liveTelemetry.value.iwtSnapshot.targetMetronomeSpm)
        assertEquals(100, engine.metronome.currentTargetSpm())
        awaitTrue { engine.liveTelemetry.value.iwtSnapshot.elapsedTotalSec >= 1 }
    }

    /** Stop writes the session row and its trajectory chunks, and the engine starts and stops its service. */
    @Test
    fun stopAndSaveWritesSessionAndTrajectoryAndStopsTheService() = runBlocking {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        engine.startIntervalWorkout(IwtPrescriptionConfig())
        val id = engine.liveTelemetry.value.sessionId
        val started = app.nextStartedService
        assertEquals(WorkoutForegroundService.ACTION_START_WORKOUT, started.action)
        assertEquals(WorkoutForegroundService::class.java.name, started.component!!.className)
        (1..5).forEach { engine.step(10_000L + it * 500L) }
        awaitTrue { engine.liveTelemetry.value.iwtSnapshot.elapsedTotalSec >= 1 }

        assertEquals(id, engine.stopAndSaveWorkout().getOrThrow())

        val dao = VeltaDorDatabase.getInstance(RuntimeEnvironment.getApplication()).workoutDao()
        assertEquals(5, dao.getSessionById(id)!!.totalSteps)
        val points = engine.getSettledAuthoritativeSettlement(id)!!.recordedTrajectoryPoints.size
        assertTrue(points >= 5)
        assertEquals(points, dao.getTrajectoryChunksForSession(id).sumOf { it.pointCount })
        assertNull(engine.snapshotStore.restorePendingFrozenSettlement(id))
        assertEquals(WorkoutForegroundService::class.java.name, app.nextStoppedService.component!!.className)
    }

    /** Discard drops the session: no row, no crash snapshot, idle telemetry, service stopped. */
    @Test
    fun discardLeavesNothingBehind() = runBlocking {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        engine.startIntervalWorkout(IwtPrescriptionConfig())
        val id = engine.liveTelemetry.value.sessionId
        engine.step(10_000L)
        engine.commitRecoverySnapshotNow()

        engine.discardWorkout().getOrThrow()

        val live = engine.liveTelemetry.value
        assertEquals(IwtPhaseType.IDLE, live.iwtSnapshot.currentPhase)
        assertEquals(0, live.totalAcceptedSteps)
        assertNull(engine.snapshotStore.restoreCrashRecoveryBundle())
        assertNull(engine.queryRoomSessionByIdStrict(id).getOrThrow())
        assertNotNull(app.nextStoppedService)
    }

    /** A running session's snapshot survives a restart (whose startup check must keep it) and resumes. */
    @Test
    fun crashedRunningSessionIsRestoredAfterRestart() = runBlocking {
        engine.initializeActiveSessionForVerification(fixedSessionId = "crashed")
        (1..3).forEach { engine.step(10_000L + it * 500L) }
        engine.commitRecoverySnapshotNow()

        dropEngineSingleton(alsoDatabase = false)
        engine = WalkingEngineServiceImpl.getInstance(RuntimeEnvironment.getApplication())
        Thread.sleep(300) // the startup orphan check runs on its own IO coroutine

        assertTrue(engine.restoreFromCrashIfPresent())
        val live = engine.liveTelemetry.value
        assertEquals("crashed", live.sessionId)
        assertTrue(live.iwtSnapshot.isRunning)
        assertEquals(3, live.totalAcceptedSteps)
    }

    /** A frozen settlement survives a restart, is shown again, and the pending-save retry writes it to Room. */
    @Test
    fun frozenSettlementIsRestoredAfterRestartAndRetrySavesIt() = runBlocking {
        engine.initializeActiveSessionForVerification(fixedSessionId = "frozen")
        (1..4).forEach { engine.step(10_000L + it * 500L) }
        engine.stepAuthoritativeOneSecondTick(System.currentTimeMillis(), 13_000L)
        engine.commitRecoverySnapshotNow()
        engine.freezeAndSettleAuthoritativeSession()

        dropEngineSingleton(alsoDatabase = false)
        engine = WalkingEngineServiceImpl.getInstance(RuntimeEnvironment.getApplication())
        Thread.sleep(300)

        assertTrue(engine.restoreFromCrashIfPresent())
        assertEquals("frozen", engine.liveTelemetry.value.sessionId)
        assertEquals(4, engine.liveTelemetry.value.totalAcceptedSteps)
        assertEquals(listOf("frozen"), engine.getAllPendingFrozenSettlements().map { it.sessionId })

        assertEquals("frozen", engine.retryAllPendingWorkoutSaves().getValue("frozen").getOrThrow())
        assertEquals(4, engine.queryRoomSessionByIdStrict("frozen").getOrThrow()!!.totalSteps)
        assertTrue(engine.getAllPendingFrozenSettlements().isEmpty())
    }

    /** Steps from two detectors count once; heart rate comes in directly and from the routed health hub; the routed map stream sets the position. */
    @Test
    fun sensorHeartRateAndRoutedStreamsReachTheEngine() = runBlocking {
        val strap = BleGattHeartRateManager()
        VeltaDorRouter.registerService(IHealthHubService::class, HealthHubServiceImpl(bleManager = strap))
        VeltaDorRouter.registerService(IMapService::class, GoogleMapServiceImpl())
        engine.startIntervalWorkout(IwtPrescriptionConfig())

        engine.step(10_000L)
        engine.step(10_100L, StepEventSource.HARDWARE_STEP_DETECTOR_ACTIVITY)
        engine.step(10_600L, StepEventSource.HARDWARE_STEP_DETECTOR_ACTIVITY)
        assertEquals(2, engine.liveTelemetry.value.totalAcceptedSteps)

        assertEquals(118, engine.ingestRawHeartRateSample(118).rawBpm)
        assertEquals(118, engine.liveTelemetry.value.latestHeartRate!!.rawBpm)

        awaitTrue {
            strap.onRawCharacteristicChanged(byteArrayOf(0x00, 131.toByte()))
            engine.liveTelemetry.value.latestHeartRate?.rawBpm == 131
        }
        awaitTrue { engine.latestRawLatWgs84 != null && engine.latestBarometerAltitudeMeters != null }
    }

    /** The de-duplication windows: cross-detector 190 ms, same detector 165 ms, fallback 2.2 s, batch pre-credit. */
    @Test
    fun stepDeduplicationWindowsAcrossSources() {
        engine.initializeActiveSessionForVerification()
        fun obs(source: StepEventSource, atMs: Long, delta: Int = 1, raw: Int? = null, seq: Long = 0) =
            engine.resolveDeduplicatedStepDelta(StepObservation(source, atMs, seq, delta, 110, rawStepCounterSinceBoot = raw), true)
        val fgs = StepEventSource.HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE
        val activity = StepEventSource.HARDWARE_STEP_DETECTOR_ACTIVITY
        val fallback = StepEventSource.ACCELEROMETER_FALLBACK
        val batch = StepEventSource.BATCH_STEP_SYNC

        assertEquals(0, obs(batch, 9_000, delta = 0, raw = 1_000))
        assertEquals(1, obs(fgs, 10_000, seq = 7))
        assertEquals(0, obs(fgs, 10_300, seq = 7))
        assertEquals(0, obs(activity, 10_150))
        assertEquals(0, obs(fgs, 10_165))
        assertEquals(1, obs(fgs, 10_400))
        assertEquals(0, obs(fallback, 12_600))
        assertEquals(1, obs(fallback, 12_700))
        assertEquals(0, obs(fallback, 12_800))
        // 10 counter steps over the interval, 3 already counted singly: 7 new, kept as pre-credit.
        assertEquals(7, obs(batch, 13_000, delta = 10, raw = 1_010))
        assertEquals(0, obs(fgs, 12_900))
        assertEquals(10, engine.getTotalAcceptedSteps())
        assertEquals(6, engine.getUnmatchedBatchPrecreditSteps())
    }

    /** Weekly fast-walk minutes count this week's saved sessions only. */
    @Test
    fun weeklyFastWalkMinutesSumThisWeeksSessions() = runBlocking {
        val dao = VeltaDorDatabase.getInstance(RuntimeEnvironment.getApplication()).workoutDao()
        val now = System.currentTimeMillis()
        dao.upsertWorkoutSession(WorkoutSessionEntity("this", now - 1_000, 900.0, 600, 0.0, 50.0, "rx", totalSteps = 900))
        dao.upsertWorkoutSession(WorkoutSessionEntity("old", now - 8 * 86_400_000L, 900.0, 1_200, 0.0, 50.0, "rx", totalSteps = 900))
        engine.startIntervalWorkout(IwtPrescriptionConfig())
        assertEquals(10, engine.liveTelemetry.value.weeklyEffectiveFastWalkMinutes)
    }
}
