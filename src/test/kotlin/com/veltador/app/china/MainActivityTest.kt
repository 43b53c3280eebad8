/*
 * Drives the app's start and its workout jobs through MainActivity under Robolectric: the READY
 * preview on open, privacy acceptance, starting a workout with the dashboard following engine
 * ticks, pause/resume from the cockpit, and stop-and-save into Room with the saved list updated.
 */
package com.veltador.app.china

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltador.core.api.IUserService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.router.VeltaDorRouter
import com.veltador.engine.WalkingEngineServiceImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** One test per job of issue 6, each through the activity's own controls. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun openApp() {
        // The engine singleton outlives a test's application; each test opens a fresh app.
        WalkingEngineServiceImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        waitFor { activity.tvNrcGiantPhaseLabel.text.startsWith("READY") }
    }

    @After
    fun closeApp() {
        runBlocking { (activity.walkingEngine as WalkingEngineServiceImpl).discardWorkout() }
        controller.pause().stop().destroy()
    }

    private fun waitFor(timeoutMs: Long = 8_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not reached: clock=${activity.tvNrcGiantClock.text} label=${activity.tvNrcGiantPhaseLabel.text} snap=${activity.walkingEngine.liveTelemetry.value.iwtSnapshot}" }
            Thread.sleep(20)
        }
    }

    private fun engine() = activity.walkingEngine as WalkingEngineServiceImpl

    private fun tick() {
        engine().stepAuthoritativeOneSecondTick(System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime())
    }

    private fun startWorkoutAndTick() {
        activity.btnStartStopWorkout.performClick()
        waitFor { engine().liveTelemetry.value.iwtSnapshot.isRunning }
        tick()
        waitFor { activity.hasWorkoutStarted }
    }

    private fun findByText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findByText(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun opensWithServicesRegisteredAndReadyPreview() {
        assertSame(activity.walkingEngine, VeltaDorRouter.getService(IWalkingEngineService::class))
        assertSame(activity.userService, VeltaDorRouter.getService(IUserService::class))
        // Default plan: no warm-up, slow phase first, 180 s.
        assertEquals("03:00", activity.tvNrcGiantClock.text.toString())
        assertTrue(activity.tvHomeWeeklyMin.text.endsWith("/ 60 min"))
        assertTrue(activity.homeRingView.describeState().startsWith("0/60|"))
    }

    @Test
    fun privacyAcceptanceHidesTheConsentCard() {
        val accept = findByText(activity.window.decorView, "Accept Privacy Policy")!!
        accept.performClick()
        waitFor { activity.userService.isPrivacyPolicyAccepted.value }
        assertEquals(View.GONE, (accept.parent.parent as View).visibility)
    }

    @Test
    fun startedWorkoutDrivesTheDashboard() {
        startWorkoutAndTick()
        waitFor { activity.tvNrcGiantClock.text.startsWith("02:5") }
        assertTrue(activity.tvNrcGiantPhaseLabel.text.startsWith("RECOVERY WALK"))
        assertTrue(activity.tvWorkoutSetInfo.text.startsWith("Set 1/5"))
        assertEquals("⏸ Pause", activity.btnStartStopWorkout.text.toString())
    }

    @Test
    fun cockpitPausesAndResumesTheEngine() {
        startWorkoutAndTick()
        activity.btnCockpitPauseResume.performClick()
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
        waitFor { activity.savedWorkoutSessions.any { it.sessionId == sessionId } && !activity.isStoppingOrDiscardingWorkout }
        assertEquals(WorkoutSavePersistenceState.SAVED, activity.savedWorkoutSessions.first { it.sessionId == sessionId }.persistenceState)
        assertTrue(runBlocking { engine().isSessionPersistedInDatabase(sessionId) })
        assertFalse(activity.hasWorkoutStarted)
        val row = (activity.savedSessionsContainer.getChildAt(0) as TextView).text.toString()
        assertTrue(row, row.endsWith("SAVED"))
    }
}
