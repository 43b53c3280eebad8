/*
 * Shared opening and closing of the app for the tests that drive MainActivity: each test opens a
 * fresh app (the engine singleton outlives a test's application) and discards any workout after.
 */
package com.veltador.app.china

import android.os.Looper
import com.veltador.engine.WalkingEngineServiceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the MainActivity tests: [activity] is open before each test and closed after it. */
abstract class OpenedApp {
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity

    /** Runs before the activity is built (a stand-in to switch on, a setting to preset). */
    protected open fun beforeLaunch() {}

    @Before
    fun launchApp() {
        WalkingEngineServiceImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        beforeLaunch()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // onCreate's coroutines are children of mainScope's job; the opening's load, retried saves and
        // redraw are done once only its two collectors (telemetry, privacy) are left running.
        waitFor { activity.mainScope.coroutineContext.job.children.count() == 2 }
    }

    @After
    fun closeApp() {
        // Off the main thread, its looper running meanwhile: the app's own work on opening may hold the
        // engine's lock while it waits to resume there.
        val discard = CoroutineScope(Dispatchers.Default).async { engine().discardWorkout() }
        waitFor { discard.isCompleted }
        controller.pause().stop().destroy()
    }

    protected fun engine() = activity.walkingEngine as WalkingEngineServiceImpl

    /** Runs the main looper until [cond] holds; fails after [timeoutMs] of real time. */
    protected fun waitFor(timeoutMs: Long = 8_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(20)
        }
    }
}
