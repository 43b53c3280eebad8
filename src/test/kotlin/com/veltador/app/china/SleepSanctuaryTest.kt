/*
 * Drives the sleep sanctuary dialog through MainActivity under Robolectric: live sleep
 * heart rate from a strap packet, chart modes, replay play and scrub, picking a sleep record,
 * the simulation test without a strap, and closing.
 */
package com.veltador.app.china

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothGattCharacteristic
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.time.Duration
import java.util.UUID

/** One test per job of the sleep sanctuary, each through the dialog's own controls. */
@RunWith(RobolectricTestRunner::class)
class SleepSanctuaryTest : OpenedApp() {

    /**
     * Each test begins with the sleep dialog opened from its home-screen button.
     */
    @Before
    fun openDialog() {
        tap(activity.window.decorView, "🌙 Sleep Sanctuary")
        idle()
    }

    /**
     * Dismisses the dialog and cancels the session ticker, so no sleep tick keeps running after
     * the test.
     */
    @After
    fun closeDialog() {
        activity.activeSleepDialog?.dismiss()
        activity.sleepSessionTickerJob?.cancel()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun root() = activity.activeSleepDialog!!.window!!.decorView

    /**
     * Depth-first search that matches the whole text exactly. Labels such as "⟳" and "✕" would
     * otherwise match longer strings too.
     */
    private fun find(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Collects every view of [type] in depth-first order. A matching view's children are not
     * searched.
     */
    private fun <T : View> findAll(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { findAll(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * performClick returns false when the view has no click listener, and check then fails the
     * test.
     */
    private fun tap(root: View, text: String) = check(find(root, text)!!.performClick())
    private fun texts(): List<String> = findAll(root(), TextView::class.java).map { it.text.toString() }
    /**
     * single() fails when the dialog holds no chart or more than one.
     */
    private fun chart() = findAll(root(), SleepScientificChartCanvasView::class.java).single()

    /** A Heart Rate Measurement notification of [bpm] through the strap's GATT callback. */
    private fun strapPacket(bpm: Int) {
        // These are the standard Heart Rate Measurement and Heart Rate service UUIDs on the
        // Bluetooth base UUID. The callback is built directly, so no scan or connect is needed.
        val hr = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val cb = BleGattCallback(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), hr, UUID.randomUUID(), "Strap", "00:11:22:33:44:55", activity)
        val gatt = ShadowBluetoothGatt.newInstance(activity.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55"))
        // With a flags byte of 0, the BPM is the single byte that follows.
        cb.onCharacteristicChanged(gatt, BluetoothGattCharacteristic(hr, 0, 0), byteArrayOf(0, bpm.toByte()))
        idle()
    }

    /** A night of three epochs at 64, 52 and 58 BPM, ended and kept as a record. */
    private fun recordNight() {
        // The first reading comes before Start Sleep. Each later reading follows one
        // SLEEP_EPOCH_MS of looper time, which gives three epochs.
        strapPacket(64)
        tap(root(), "▶ Start Sleep")
        idle(SLEEP_EPOCH_MS); strapPacket(52)
        idle(SLEEP_EPOCH_MS); strapPacket(58)
        tap(root(), "■ End Sleep")
    }

    @Test
    fun strapHeartRateShowsLiveInTheDialog() {
        assertTrue(activity.activeSleepDialog!!.isShowing)
        strapPacket(58)
        // The HR trace ends with the same 58 the strap just sent.
        assertTrue(texts().contains("❤ HR 58 BPM · target tempo 60 BPM"))
        assertEquals(58, activity.sleepSessionHrTrace.last())
    }

    @Test
    fun chartModeChipsAndCycleSwitchTheChart() {
        tap(root(), "HR Nadir")
        assertEquals(1, chart().chartMode)
        tap(root(), "⟳")
        assertEquals(2, chart().chartMode)
        // A chart narrower than a badge plus its margins still draws a night, in every mode.
        recordNight()
        repeat(5) {
            tap(root(), "⟳")
            // A 30 px width is narrower than a badge plus its margins. Drawing must still succeed
            // in every mode the cycle reaches.
            chart().layout(0, 0, 30, 400)
            chart().draw(Canvas(Bitmap.createBitmap(30, 400, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun replayPlaysThenSeekBarAndChartScrubMoveTheCursor() {
        recordNight()
        tap(root(), "▶ Replay")
        assertTrue(activity.isSleepReplayPlaying)
        // 950 ms of playback moves the cursor past 0. The seek bar mirrors it on a 0-1000 scale.
        idle(950)
        val seek = findAll(root(), SeekBar::class.java).single()
        assertTrue(activity.sleepReplayCursorFrac > 0f && seek.progress == Math.round(activity.sleepReplayCursorFrac * 1000))
        // Touching the seek bar pauses the replay; dragging sets the cursor.
        val listener = shadowOf(seek).onSeekBarChangeListener
        listener.onStartTrackingTouch(seek)
        // Progress 250 of 1000 gives a cursor of 0.25, which is shown as 25%. Starting the touch
        // has already paused the replay.
        listener.onProgressChanged(seek, 250, true)
        assertFalse(activity.isSleepReplayPlaying)
        assertEquals(0.25f, activity.sleepReplayCursorFrac)
        assertTrue(texts().contains("25% · 1x"))
        // A chart scrub to 0.5 moves the seek bar to 500 and keeps the chart's scrub fraction in
        // step.
        chart().onScrubChanged!!.invoke(0.5f)
        assertEquals(500, seek.progress)
        assertEquals(0.5f, chart().scrubFraction)
    }

    @Test
    fun pickingARecordShowsItsNightAndReplaysIt() {
        recordNight()
        val record = activity.sleepSessionRecords.single()
        assertEquals(listOf(64, 52, 58), record.hrSeries)
        // Rows that are not picked start with "○" and the picked row with "●".
        tap(root(), texts().first { it.startsWith("○ ") })
        assertSame(record, activity.selectedSleepRecord)
        assertEquals(record.hrSeries, chart().hrSeries)
        assertTrue(texts().any { it.startsWith("Replay: ") })
        tap(root(), "⤓ Nadir")
        // The nadir of 52 is the middle of three epochs, so the cursor jumps to 0.5.
        assertEquals(0.5f, activity.sleepReplayCursorFrac)
        assertTrue(texts().contains("⤓ HR nadir 52 BPM"))
        // Tapping the picked row again goes back to the live night.
        tap(root(), texts().first { it.startsWith("● ") })
        assertNull(activity.selectedSleepRecord)
    }

    @Test
    fun simulationTestFeedsTheSleepHeartRateWithoutAStrap() {
        tap(root(), "🧪 Simulation test")
        idle(3_000)
        // With no strap, the simulation's fused HR lands between 60 and 75 BPM and also produces
        // R-R intervals.
        assertTrue(activity.sleepFusedHrBpm in 60..75)
        assertTrue(texts().contains("❤ HR ${activity.sleepFusedHrBpm} BPM · target tempo 60 BPM"))
        assertTrue(activity.sleepRrIntervalsMs.isNotEmpty())
    }

    @Test
    fun closeDismissesAndStopsTheReplay() {
        tap(root(), "▶ Replay")
        val dialog = activity.activeSleepDialog!!
        tap(root(), "✕")
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isSleepReplayPlaying)
        // Closing also clears the dialog's tick callback, so nothing redraws a dismissed dialog.
        assertNull(activity.activeSleepDialogTickCallback)
    }
}
