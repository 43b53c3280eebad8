/*
 * Drives the workout history picker and the workout session replay through MainActivity under
 * Robolectric, on a session a short workout saved through the activity's own controls (heart rate
 * arriving through BleGattCallback, steps through onRealHardwareStepsDetected, then Stop & Save).
 */
package com.veltador.app.china

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.engine.WalkingEngineServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** One test per job: pick a saved session and see its charts; replay it. */
@RunWith(RobolectricTestRunner::class)
class WorkoutHistoryReplayTest : OpenedApp() {
    @Before
    fun waitForReady() {
        // waitFor polls until the phase label reads READY before any test touches the workout
        // controls.
        waitFor { activity.tvNrcGiantPhaseLabel.text.startsWith("READY") }
    }

    /**
     * Lazy pre-order walk with the root first, so find stops at the first match without visiting
     * the rest of the tree.
     */
    private fun views(root: View): Sequence<View> =
        sequenceOf(root) + if (root is ViewGroup) (0 until root.childCount).asSequence().flatMap { views(root.getChildAt(it)) } else emptySequence()

    /**
     * Filters by the reified view type before applying match. The default match accepts any view
     * of that type.
     */
    private inline fun <reified T : View> find(root: View, crossinline match: (T) -> Boolean = { true }): T? =
        views(root).filterIsInstance<T>().firstOrNull { match(it) }

    /**
     * Exact-text click that does not run the looper; callers inspect the dialog the click opened
     * straight away.
     */
    private fun tap(root: View, text: String) = find<TextView>(root) { it.text.toString() == text }!!.performClick()

    private fun shownDialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Starts a workout, feeds three heart-rate packets and steps between engine ticks, then stops and saves. */
    private fun saveShortWorkout() {
        // The concrete engine type exposes liveTelemetry and the manual one-second tick.
        val engine = activity.walkingEngine as WalkingEngineServiceImpl
        activity.btnStartStopWorkout.performClick()
        waitFor { engine.liveTelemetry.value.iwtSnapshot.isRunning }
        // The GATT object only has to exist to be passed into the callback.
        val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        val hrUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        // The three UUIDs are the standard Bluetooth heart-rate service, its measurement
        // characteristic and the client configuration descriptor. The activity is passed as the
        // receiver of the readings.
        val ble = BleGattCallback(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), hrUuid,
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), "Band", "00:11:22:33:44:55", activity)
        // Three readings average (96 + 118 + 131) / 3 = 115 with a peak of 131, which the history
        // header later shows.
        for (bpm in listOf(96, 118, 131)) {
            // A flags byte of 0 marks an 8-bit value in the next byte. 131 is stored as the signed
            // byte −125, yet the saved samples hold 131, so the reading is taken unsigned.
            ble.onCharacteristicChanged(gatt, BluetoothGattCharacteristic(hrUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0), byteArrayOf(0, bpm.toByte()))
            // Each round adds 5 steps and one engine tick, which gives the saved record cadence
            // and step data.
            activity.onRealHardwareStepsDetected(5, SystemClock.elapsedRealtime(), true)
            engine.stepAuthoritativeOneSecondTick(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            waitFor { activity.hasWorkoutStarted }
        }
        // The id is captured before Stop & Save, which is then awaited until a record with that id
        // exists and the stopping flag has cleared.
        val sessionId = engine.liveTelemetry.value.sessionId
        activity.btnStopAndSave.performClick()
        waitFor { activity.savedWorkoutSessions.any { it.sessionId == sessionId } && !activity.isStoppingOrDiscardingWorkout }
    }

    @Test
    fun pickingASavedSessionDrawsItsCharts() {
        saveShortWorkout()
        val record = activity.savedWorkoutSessions.first()
        tap(activity.window.decorView, "📈 History & Replay")
        val picker = shownDialogRoot()
        // Each picker row starts with its session's timestamp label, and tapping a row fills the
        // charts inside the same dialog.
        find<TextView>(picker) { it.text.startsWith(record.timestampLabel) }!!.performClick()
        assertTrue(find<TextView>(picker) { it.text.startsWith("❤") }!!.text.startsWith("❤ avg 115 · peak 131 BPM"))
        assertTrue(find<TextView>(picker) { it.text.contains("steps") }!!.text.contains("${record.sessionSteps} steps"))
        val hr = find<MainActivity.HeartRateWaveformView>(picker)!!
        assertEquals(listOf(96, 118, 131), record.heartRateSamples)
        // In the history view nothing is replaying, so the cursor stays at −1.
        assertEquals(-1f, hr.cursorFraction)
        val cadPace = find<MainActivity.CadencePaceDualChartView>(picker)!!
        assertTrue(cadPace.cadenceSamples.isNotEmpty() && cadPace.cadenceSamples == record.cadenceSamples)
        // The elevation profile carries one sample per cadence sample.
        assertEquals(record.cadenceSamples.size, find<MainActivity.ElevationProfileCanvasView>(picker)!!.samples.size)
    }

    @Test
    fun replayPlaysPausesScrubsAndStopsAtTheEnd() {
        saveShortWorkout()
        tap(activity.window.decorView, "📈 History & Replay")
        // Replay opens a new dialog, so the latest dialog is read again.
        tap(shownDialogRoot(), "▶ Replay")
        val replay = shownDialogRoot()
        val bar = find<SeekBar>(replay)!!
        val hr = find<MainActivity.HeartRateWaveformView>(replay)!!
        val play = find<TextView>(replay) { it.text.toString() == "▶ Play" }!!
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals("⏸ Pause", play.text.toString())
        // The bar runs from 0 to 1000, and the waveform cursor tracks progress / 1000.
        assertTrue(bar.progress in 20..40 && kotlin.math.abs(hr.cursorFraction - bar.progress / 1000f) < 0.001f)
        // A second click pauses, and the bar then holds through another 800 ms.
        play.performClick()
        val pausedAt = bar.progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(pausedAt, bar.progress)
        // Calls the listener directly with fromUser true, as a user drag would, to scrub to 64 %.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 640, true)
        assertEquals(0.64f, hr.cursorFraction)
        assertEquals("64% · 1x", find<TextView>(replay) { it.text.endsWith("· 1x") }!!.text.toString())
        // At 8x the rest plays in about 4 s and freezes on the last frame.
        repeat(3) { tap(replay, "${listOf(1, 2, 4)[it]}x") }
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Playback stops at the end of the bar and the button returns to Play.
        assertEquals(1000, bar.progress)
        assertEquals("▶ Play", play.text.toString())
    }
}
