/*
 * Runs WorkoutForegroundService as the engine starts it under Robolectric: the engine's start
 * intent brings it to the foreground with its wake lock, its step detector and GPS listener feed
 * the engine, and its sleep-guard, pause, resume and stop actions do what they name.
 */
package com.veltador.engine

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

/**
 * Runs under Robolectric so the shadow sensor, location and power managers can be fed and
 * inspected. Each test starts from freshEngine, which drops the engine and database singletons
 * before building a new engine.
 */
@RunWith(RobolectricTestRunner::class)
class WorkoutForegroundServiceTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var engine: WalkingEngineServiceImpl

    @Before
    fun setUp() {
        engine = freshEngine()
    }

    /**
     * Discards whatever session the test left open, so no workout is still running when the test
     * ends.
     */
    @After
    fun tearDown() = runBlocking<Unit> { engine.discardWorkout() }

    /** The engine's start intent runs the service; sensors and GPS reach the engine; each action acts. */
    @Test
    fun serviceStartedByTheEngineFeedsItAndObeysItsActions() = runBlocking {
        // Grants fine location and enables the GPS provider before the workout starts, because the
        // later assertions expect the service to be registered as a GPS listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Adds a step detector to the shadow sensor manager so the service has a sensor to
        // register for. hasListener below checks that it did.
        val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        shadowOf(sensors).addSensor(stepSensor)

        engine.startIntervalWorkout(IwtPrescriptionConfig())
        // Builds the service from the intent the engine itself started, so it receives exactly the
        // start action the engine sends, delivered with start id 1.
        val controller = Robolectric.buildService(WorkoutForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val service = controller.get()
        // Starting must post a foreground notification, take a wake lock that is still held, and
        // register the service on the step sensor.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(sensors).hasListener(service, stepSensor))

        // Sends one step event with value 1 and a timestamp of 5 s in nanoseconds. The accepted
        // count is checked straight away with no wait, so the event has reached the engine by the
        // time the call returns.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepSensor).setValues(floatArrayOf(1f)).setTimestamp(5_000_000_000L).build()
        )
        assertEquals(1, engine.liveTelemetry.value.totalAcceptedSteps)
        // A simulated fix that only arrives once the main looper is idled. After that, the
        // engine's kinematics carry its latitude to within 0.001 degrees.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.2; longitude = 138.1; accuracy = 4f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(36.2, engine.liveTelemetry.value.latestKinematics!!.latitudeWgs84, 1e-3)

        // Sleep-guard mode drops the service from the location listeners.
        controller.withIntent(Intent(WorkoutForegroundService.ACTION_START_SLEEP_GUARD)).startCommand(0, 2)
        assertTrue(service.isSleepGuardMode)
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty())

        // Pause and resume reach the engine asynchronously, so the test waits on the telemetry
        // instead of asserting at once.
        controller.withIntent(Intent(WorkoutForegroundService.ACTION_PAUSE_WORKOUT)).startCommand(0, 3)
        awaitTrue { engine.liveTelemetry.value.iwtSnapshot.isPaused }
        controller.withIntent(Intent(WorkoutForegroundService.ACTION_RESUME_WORKOUT)).startCommand(0, 4)
        awaitTrue { !engine.liveTelemetry.value.iwtSnapshot.isPaused }
        // Resuming also leaves sleep-guard mode and puts the service back among the location
        // listeners.
        assertFalse(service.isSleepGuardMode)
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(service))

        // Waits for at least one tick so the stop saves a session with elapsed time. The id is
        // read before stopping so the Room check can use it.
        awaitTrue { engine.liveTelemetry.value.iwtSnapshot.elapsedTotalSec >= 1 }
        val id = engine.liveTelemetry.value.sessionId
        // Stop saves the session, makes the service stop itself and removes it from the
        // foreground.
        controller.withIntent(Intent(WorkoutForegroundService.ACTION_STOP_WORKOUT)).startCommand(0, 5)
        awaitTrue { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(engine.isSessionPersistedInDatabase(id))
    }
}
