/*
 * Drives the app's start and its workout jobs through MainActivity under Robolectric: the READY
 * preview and the runtime permission request on open, privacy acceptance, starting a workout with
 * the dashboard following engine ticks, pause/resume from the cockpit, stop-and-save into Room with
 * the saved list updated, a save left pending retried when the app opens again (its reload redrawing
 * the screen in place), the dashboard's zones taken from the session profile, and the GPS cadence
 * estimate from the phone's own GPS fix and tremor.
 */
package com.veltador.app.china

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.api.AuthProviderType
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IUserService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import kotlin.math.roundToInt

/** One test per job, each through the activity's own controls. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : OpenedApp() {
    /**
     * The phase label reads READY only once the opening's preview is drawn, so every test starts
     * from a settled idle screen.
     */
    @Before
    fun waitForReady() {
        waitFor { activity.tvNrcGiantPhaseLabel.text.startsWith("READY") }
    }

    /**
     * Runs one authoritative engine tick with the current wall clock and boot clock. The tests
     * step the engine by hand and never wait for its own timer.
     */
    private fun tick() {
        engine().stepAuthoritativeOneSecondTick(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }

    /**
     * The activity marks the workout as started only after a tick follows the engine's switch to
     * running. Without tick(), the last wait would time out.
     */
    private fun startWorkoutAndTick() {
        activity.btnStartStopWorkout.performClick()
        waitFor { engine().liveTelemetry.value.iwtSnapshot.isRunning }
        tick()
        waitFor { activity.hasWorkoutStarted }
    }

    /**
     * Depth-first search that matches the whole text exactly, so a label cannot hit a longer
     * string that merely contains it.
     */
    private fun findByText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findByText(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun opensWithServicesRegisteredAndReadyPreview() {
        // The activity uses the very instances the router hands out, not copies of its own.
        assertSame(activity.walkingEngine, VeltaDorRouter.getService(IWalkingEngineService::class))
        assertSame(activity.userService, VeltaDorRouter.getService(IUserService::class))
        // Default plan: no warm-up, slow phase first, 180 s.
        assertEquals("03:00", activity.tvNrcGiantClock.text.toString())
        assertTrue(activity.tvHomeWeeklyMin.text.endsWith("/ 60 min"))
    }

    @Test
    fun openingAsksForTheRuntimePermissionsNotYetGranted() {
        // Robolectric records the permissions the activity asked for. Comparing sorted lists
        // ignores the order they were asked in.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        val wanted = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )
        assertEquals(wanted.sorted(), asked.sorted())
        // Granting everything that was asked for and reopening must lead to no request at all.
        shadowOf(activity.application).grantPermissions(*asked.toTypedArray())
        closeApp()
        launchApp()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun privacyAcceptanceHidesTheConsentCard() {
        val accept = findByText(activity.window.decorView, "Accept Privacy Policy")!!
        accept.performClick()
        waitFor { activity.userService.isPrivacyPolicyAccepted.value }
        // The accept button sits two levels below the consent card, so the card is its
        // grandparent.
        assertEquals(View.GONE, (accept.parent.parent as View).visibility)
    }

    @Test
    fun startedWorkoutDrivesTheDashboard() {
        startWorkoutAndTick()
        // The clock counts down from 03:00. After the first tick it reads 02:5x, which shows the
        // dashboard is following engine ticks.
        waitFor { activity.tvNrcGiantClock.text.startsWith("02:5") }
        assertTrue(activity.tvNrcGiantPhaseLabel.text.startsWith("RECOVERY WALK"))
        assertTrue(activity.tvWorkoutSetInfo.text.startsWith("Set 1/5"))
        // While a workout runs, the start button turns into the pause button.
        assertEquals("⏸ Pause", activity.btnStartStopWorkout.text.toString())
    }

    @Test
    fun cockpitPausesAndResumesTheEngine() {
        startWorkoutAndTick()
        activity.btnCockpitPauseResume.performClick()
        // The engine's paused flag and the activity's active flag are checked separately, because
        // both must change.
        waitFor { engine().liveTelemetry.value.iwtSnapshot.isPaused }
        assertFalse(activity.isWorkoutActive)
        assertEquals("▶ Resume Workout", activity.btnCockpitPauseResume.text.toString())
        activity.btnCockpitPauseResume.performClick()
        waitFor { !engine().liveTelemetry.value.iwtSnapshot.isPaused && activity.isWorkoutActive }
    }

    @Test
    fun stopAndSaveLandsInRoomAndTheSavedList() {
        startWorkoutAndTick()
        val sessionId = engine().liveTelemetry.value.sessionId
        activity.btnStopAndSave.performClick()
        // Waits both for the session in the list and for the stop flag to clear, so the later
        // checks cannot race the save still in progress.
        waitFor { activity.savedWorkoutSessions.any { it.sessionId == sessionId } && !activity.isStoppingOrDiscardingWorkout }
        assertEquals(WorkoutSavePersistenceState.SAVED, activity.savedWorkoutSessions.first { it.sessionId == sessionId }.persistenceState)
        // Checks the database directly, not only the list in the activity.
        assertTrue(runBlocking { engine().isSessionPersistedInDatabase(sessionId) })
        assertFalse(activity.hasWorkoutStarted)
        // The newest saved session is drawn as the container's first child. The row text is passed
        // as the failure message.
        val row = (activity.savedSessionsContainer.getChildAt(0) as TextView).text.toString()
        assertTrue(row, row.endsWith("SAVED"))
    }

    @Test
    fun settlementLeftPendingIsSavedWhenTheAppOpensAgain() {
        // A frozen settlement is committed to the persistent store before the app reopens. The
        // opening must find it pending and save it into the database.
        val pending = AuthoritativeWorkoutSettlement(
            "pending-1", 1_700_000_000_000L, IwtWorkoutSnapshot(elapsedTotalSec = 3600, effectiveFastWalkSeconds = 3600), null,
            MetabolicLedgerSnapshot(activeDurationSec = 3600.0, snapshotVersion = 3), 80, 60.0, 0.0,
        )
        MmkvWorkoutSnapshotStore.createPersistent(MmkvWorkoutSnapshotStore.defaultPersistentRootDir).commitPendingFrozenSettlement(pending).getOrThrow()
        closeApp()
        launchApp()
        // A station picked while the saved sessions load stays picked when the reload lands.
        findByText(activity.window.decorView, "Warm-up")!!.performClick()
        // The station is clicked before this wait. A SAVED first row therefore shows the reload
        // landed after the pick.
        waitFor { (activity.savedSessionsContainer.getChildAt(0) as TextView).text.endsWith("SAVED") }
        assertTrue(runBlocking { engine().isSessionPersistedInDatabase("pending-1") })
        // The Warm-up station's target and programme lines are still shown, so the reload redrew
        // the screen in place instead of resetting the pick.
        assertTrue(findByText(activity.window.decorView, "Target 90 SPM · 03:00")!!.isShown)
        assertTrue(findByText(activity.window.decorView, "Staged programme · 60 fast-walk min")!!.isShown)
    }

    @Test
    fun stationaryWalkerIsAutoPausedAndFourStepsResume() {
        startWorkoutAndTick()
        // Six steps right after the start mark the walker as moving. After that no step arrives,
        // so the stationary check can fire.
        activity.onRealHardwareStepsDetected(6, SystemClock.elapsedRealtime(), true)
        // Two qualifying ~1 s ticks after the 4 s start grace, with no step for 1.6 s.
        var ticks = 0
        // At most ten rounds. Each one moves the looper 1.5 s, ticks, and lets the resulting work
        // run, so one stuck condition fails the test instead of looping forever.
        while (!activity.isAutoPausedByStationary && ticks++ < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
            tick()
            repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        assertTrue(activity.isAutoPausedByStationary)
        assertFalse(activity.isWorkoutActive)
        assertEquals("▶ Resume(Auto)", activity.btnStartStopWorkout.text.toString())
        // Four fresh steps are enough to resume from the automatic pause.
        activity.onRealHardwareStepsDetected(4, SystemClock.elapsedRealtime(), true)
        waitFor { activity.isWorkoutActive && !activity.isAutoPausedByStationary }
    }

    @Test
    fun dashboardZonesFollowTheSessionProfileElseTheDefaultOne() {
        // The zones are the profile's target heart rates at 50, 60, 70 and 80 percent. The
        // activity must return the same four values.
        fun zonesOf(profile: UserPhysiologyProfile) = doubleArrayOf(0.5, 0.6, 0.7, 0.8).map { profile.calculateTargetHr(it) }.toIntArray()
        // No one is logged in yet, so the default profile supplies the zones.
        assertArrayEquals(zonesOf(UserPhysiologyProfile()), activity.computeKarvonenThresholds())
        val session = runBlocking {
            activity.userService.acceptPrivacyPolicy()
            activity.userService.loginWithProvider(AuthProviderType.CHINA_PHONE_SMS, "13800001234").getOrThrow()
        }
        // Guards against the login profile equalling the default one. If they matched, the next
        // assertion would prove nothing.
        assertNotEquals(zonesOf(UserPhysiologyProfile()).toList(), zonesOf(session.physiologyProfile).toList())
        assertArrayEquals(zonesOf(session.physiologyProfile), activity.computeKarvonenThresholds())
    }

    @Test
    fun withoutStepsTheCadenceIsTheGpsEstimateWhileThePhoneMovesAndZeroOnceStill() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Adds a linear-acceleration sensor so the activity has a tremor source to register with.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also { shadowOf(sensors).addSensor(it) }
        val locations = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startWorkoutAndTick()
        fun accelerate(vararg z: Float) = z.forEach {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(0f, 0f, it)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125))
        }
        // Alternating +3 and -3 on z every 125 ms makes the phone look in motion.
        accelerate(3f, 0f, -3f, 0f, 3f, 0f, -3f, 0f)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2305; longitude = 121.4738; accuracy = 5f; speed = 1.2f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        tick()
        // Speed in metres per minute divided by the stride gives steps per minute. For example,
        // with a 0.75 m stride, 1.2 * 60 / 0.75 = 96 SPM.
        val estimate = (1.2 * 60 / activity.computeTargetStrideMeters()).roundToInt()
        waitFor { activity.realLiveCadenceSpm == estimate }
        // Ten zero readings make the phone look still, so the GPS estimate must give way to 0.
        accelerate(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        tick()
        waitFor { activity.realLiveCadenceSpm == 0 }
    }

    @Test
    fun completedPlanFinishesTheWorkoutByItself() {
        // A plan of 3 s slow and 3 s fast in one set lasts 6 s in all.
        activity.activeTrainingPlan = MainActivity.TrainingPlan(slowSec = 3, fastSec = 3, sets = 1)
        startWorkoutAndTick()
        // Five more ticks after the start tick cover the 6 s plan, and the activity then finishes
        // the workout without a stop click.
        repeat(5) { tick() }
        waitFor(20_000) { !activity.hasWorkoutStarted && !engine().liveTelemetry.value.iwtSnapshot.isRunning }
        // Once finished, the button shows its start label again.
        assertEquals("▶ Start Interval Walk", activity.btnStartStopWorkout.text.toString())
    }

    @Test
    fun tappingTheCueCardSpeaksThePostureCue() {
        // Sets the cue the card shows, so the click has a prompt to speak.
        activity.lastShownPostureCue = PostureCueTrigger.STRIDE_TOO_SHORT
        (activity.tvLiveVoiceCueTitle.parent as View).performClick()
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric's TTS never reports its init by itself. The test reports success, and the
        // English prompt is expected to be spoken only after that.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { tts.spokenTextList.contains(PostureCueTrigger.STRIDE_TOO_SHORT.voicePromptEn) }
    }
}
