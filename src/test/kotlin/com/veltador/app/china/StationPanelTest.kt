/*
 * Drives the home screen's tool cards through MainActivity under Robolectric: the training-station panel
 * (selection, start/stop with its voice, steppers and reset), the in-app manual (tabs, search,
 * back), the virtual track odometer, the staged clinical programme and the external music apps.
 */
package com.veltador.app.china

import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.veltador.core.api.SavedWorkoutSessionRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** One test per tool card behaviour, each through the controls the home screen shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StationPanelTest : OpenedApp() {

    /**
     * Runs tasks already queued on the main looper before each test, so every search starts from a
     * settled home screen.
     */
    @Before
    fun settle() {
        idle()
    }

    /**
     * Moves Robolectric's paused main-looper clock forward by ms and runs every task due in that
     * window. With the default 0 it only runs tasks already due, so delayed posts such as the
     * station clock advance only when a test passes a length like 2_100.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first search from root, children in index order, returning the first view whose
     * TextView text or content description equals text exactly. When two views match, the earlier
     * one in the tree wins; null if none match.
     */
    private fun find(text: String, root: View = activity.window.decorView): View? = when {
        root is TextView && root.text.toString() == text -> root
        root.contentDescription?.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(text, root.getChildAt(it)) }
        else -> null
    }

    /**
     * The !! makes a missing label fail the test at once. The idle after the click lets posted UI
     * updates land before the next assertion reads them.
     */
    private fun tap(text: String, root: View = activity.window.decorView) = find(text, root)!!.performClick().also { idle() }

    /**
     * Prefix match on TextView text only, with no content descriptions. Assertions can pin the
     * stable start of a label and ignore its tail.
     */
    private fun shown(prefix: String, root: View = activity.window.decorView): TextView? = when {
        root is TextView && root.text.startsWith(prefix) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { shown(prefix, root.getChildAt(it)) }
        else -> null
    }

    /**
     * Flattens the tree pre-order with the root first. The manual test uses it to reach a field
     * that has no label to match.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Robolectric never completes TextToSpeech initialisation by itself. This fires SUCCESS on the
     * most recently created engine's listener so the activity sees a ready engine, and it returns
     * the shadow that records what is spoken.
     */
    private fun readyTts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }

    @Test
    fun stationRunTimesAnnouncesAndAppliesItsCadence() {
        // Readied before the first tap so that the start announcement is captured.
        val tts = readyTts()
        // With no station chosen, Start is refused and a hint beginning "Pick" appears.
        tap("▶ Start")
        assertEquals("Pick a station first", shown("Pick")!!.text.toString())
        tap("Warm-up")
        assertNotNull(shown("Target 90 SPM · 03:00"))
        tap("▶ Start")
        // The chosen station's 90 SPM becomes the activity's slow cadence.
        assertEquals(90, activity.currentSlowSpm)
        assertTrue(tts.spokenTextList.contains("Start Warm-up, 3 minutes"))
        // 2,100 ms of looper time covers two whole seconds, with a margin, so the clock reads
        // 00:02.
        idle(2_100)
        assertNotNull(shown("00:02 / 03:00"))
        tap("🔊 Announce")
        assertEquals("Warm-up · 00:02 / 03:00", tts.lastSpokenText)
        // Stop reports the elapsed time at which the run ended.
        tap("■ Stop")
        assertNotNull(shown("Stopped at 00:02"))
    }

    @Test
    fun steppersLogSegmentsOnlyWhileNoRunIsOpen() {
        // Decrementing an empty log leaves it at zero.
        tap("Fast −1")
        assertNotNull(shown("0 segments · 0 kcal"))
        // Two fast, one slow, then one fast removed leaves one segment of each.
        tap("Fast +1"); tap("Fast +1"); tap("Slow +1"); tap("Fast −1")
        // 68 kg: a 3-minute fast segment is 17 kcal at 5 METs, a slow one 10 kcal at 3 METs.
        assertNotNull(shown("2 segments · 27 kcal"))
        // Opening a run locks the log.
        tap("Fast walk"); tap("▶ Start")
        tap("Slow +1")
        // While a run is open, a stepper tap shows this notice and leaves the log unchanged.
        assertNotNull(shown("Run in progress"))
        tap("Reset")
        // Reset is refused during a run as well.
        assertNotNull(shown("Run in progress"))
        // Only after Stop does Reset clear the log.
        tap("■ Stop"); tap("Reset")
        assertNotNull(shown("0 segments · 0 kcal"))
    }

    @Test
    fun manualTabsSearchAndBack() {
        // The manual opens as a dialog, and its views live in that dialog's window rather than the
        // activity's, so later lookups pass its root.
        tap("📖 User Manual")
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        tap("🔍 Search", root)
        // The search field shows no text to match, so it is taken as the first EditText in the
        // dialog tree.
        val field = views(root).filterIsInstance<EditText>().first()
        field.setText("track")
        // This exact-match label is the submit button, distinct from the "🔍 Search" tab.
        tap("Search", root)
        // isShown requires the view and all its ancestors to be visible, so the result is really
        // on screen.
        assertTrue(find("→ Virtual Track", root)!!.isShown)
        // Back is layered: the first press leaves search but keeps the dialog open, and the second
        // closes it.
        tap("‹ Back", root)
        assertTrue(dialog.isShowing)
        assertFalse(field.isShown)
        tap("‹ Back", root)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun trackAsksForWarmUpThenFollowsTheDistanceWalked() {
        // Before any workout exists, the track refuses to advance and explains why with a toast.
        tap("Track")
        assertEquals("Start your warm-up walk first, then advance the track", ShadowToast.getTextOfLatestToast())
        activity.btnStartStopWorkout.performClick()
        val end = System.currentTimeMillis() + 8_000
        // Drives one-second engine ticks by hand until the activity reports a started workout, for
        // at most 8 s of wall-clock time. The 20 ms sleep lets the real timestamps passed to each
        // tick move on.
        while (!activity.hasWorkoutStarted && System.currentTimeMillis() < end) {
            engine().stepAuthoritativeOneSecondTick(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            idle(); Thread.sleep(20)
        }
        // 600 m is 0.60 of 2.00 km. Nine nodes over 2 km leave 0.25 km gaps, and 0.60 / 0.25 =
        // 2.4, which reaches index 2, shown as node 3.
        activity.sessionGpsDistanceM = 600.0
        tap("Track")
        assertTrue(shown("0.60 / 2.00 km · node 3/9")!!.isShown)
        // A second of looper time lets the marker finish moving before the view is drawn.
        idle(1_000)
        // Node 3 (index 2) is drawn reached once the marker has moved there.
        val track = find("Track")!!
        // The view is drawn into an offscreen bitmap, which gives real pixels only because the
        // class runs in NATIVE graphics mode.
        val bmp = Bitmap.createBitmap(track.width, track.height, Bitmap.Config.ARGB_8888).also { track.draw(Canvas(it)) }
        // r is both the horizontal inset and a quarter of the height. Nodes sit evenly over 8 gaps
        // at x = r + (width − 2r) / 8 × index; index 2 is sampled at mid-height.
        val r = track.height / 4f
        assertEquals(0xFF22D3EE.toInt(), bmp.getPixel((r + (track.width - 2 * r) / 8 * 2).toInt(), track.height / 2))
    }

    @Test
    fun fastWalkMinutesUnlockTheStages() {
        activity.savedWorkoutSessions.add(SavedWorkoutSessionRecord(
            "S1", "", 0, 0, 0, 90 * 60, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0, 0f, 0,
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
        ))
        // Adding to the list does not redraw anything; rebuilding the home screen makes the
        // programme card read the new total.
        activity.renderFullAppWithTheme()
        idle()
        assertNotNull(shown("Staged programme · 90 fast-walk min"))
        // 90 minutes opens stage 2, while stage 3 stays locked and states the 240 minutes it
        // needs.
        assertNotNull(shown("🔓 Stage 2 · Build"))
        assertNotNull(shown("🔒 Stage 3 · Improve — 90 fast-walk minutes a week in your HR zone (needs 240 min)"))
    }

    @Test
    fun musicAppOpensWhenInstalledElseSaysSo() {
        // Robolectric's package manager starts with no apps, so the first music app is reported
        // missing.
        tap("QQ Music")
        assertEquals("QQ Music is not installed", ShadowToast.getTextOfLatestToast())
        val app = ComponentName("com.spotify.music", "com.spotify.music.MainActivity")
        // Registers a MAIN/LAUNCHER activity for the second app's package so a launch lookup can
        // resolve it.
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.LAUNCHER") })
        }
        tap("Spotify")
        // nextStartedActivity returns the intent the activity fired, which must target the
        // registered component.
        assertEquals(app, shadowOf(activity).nextStartedActivity.component)
    }
}
