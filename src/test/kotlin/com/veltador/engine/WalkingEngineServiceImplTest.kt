/*
 * Drives one workout through the engine contract under Robolectric: start, one authoritative
 * engine tick, then stop-and-save, and checks that the session lands in Room.
 */
package com.veltador.engine

import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Start → tick → stop-and-save through [IWalkingEngineService]. */
@RunWith(RobolectricTestRunner::class)
class WalkingEngineServiceImplTest {

    /** A started session advances one second per tick and is frozen and written to Room on stop. */
    @Test
    fun startTickStopAndSaveWritesTheSessionToRoom() = runBlocking {
        // The engine's own 1 Hz loop and stream collectors stay parked on an unadvanced dispatcher.
        val parked = StandardTestDispatcher()
        val impl = WalkingEngineServiceImpl(
            context = RuntimeEnvironment.getApplication(),
            snapshotStore = MmkvWorkoutSnapshotStore(),
            ioDispatcher = parked,
            defaultDispatcher = parked,
        )
        val engine: IWalkingEngineService = impl

        engine.startIntervalWorkout(IwtPrescriptionConfig())
        val sessionId = engine.liveTelemetry.value.sessionId
        assertTrue(engine.liveTelemetry.value.iwtSnapshot.isRunning)

        val ticked = impl.stepAuthoritativeOneSecondTick(System.currentTimeMillis(), 1_000L)
        assertEquals(1, ticked.iwtSnapshot.elapsedTotalSec)

        val saved = engine.stopAndSaveWorkout()
        assertEquals(sessionId, saved.getOrThrow())
        assertFalse(engine.liveTelemetry.value.iwtSnapshot.isRunning)
        assertNotNull(impl.queryRoomSessionByIdStrict(sessionId).getOrThrow())
        assertTrue(impl.isSessionPersistedInDatabase(sessionId))
    }
}
