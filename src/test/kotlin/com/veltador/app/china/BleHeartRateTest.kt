/*
 * Drives the app's Bluetooth jobs through MainActivity against the stand-in heart-rate strap: the
 * scanner with its ranked list and rescan, connect and live heart rate into the workout, wearable
 * steps, R-R intervals to the sleep side; then the ranking order, the reconnect ladder's end and
 * the 0x2A37 flag layouts the jobs rest on.
 */
package com.veltador.app.china

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltador.host.StandInHeartRateStrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** One test per Bluetooth job, then the branches they rest on. */
@RunWith(RobolectricTestRunner::class)
class BleHeartRateTest : OpenedApp() {
    /**
     * Assigned in beforeLaunch, before MainActivity exists, so the strap is already switched on
     * for the app's first scan. Every test sends its packets and drops its link through this one
     * object.
     */
    private lateinit var strap: StandInHeartRateStrap

    /**
     * OpenedApp.launchApp calls this hook before it builds the activity. Switching the strap on
     * later would leave the opening scan without it.
     */
    override fun beforeLaunch() {
        strap = StandInHeartRateStrap.switchOn(RuntimeEnvironment.getApplication())
    }

    @Before
    fun settle() {
        idle(0)
    }

    /**
     * Moves the main looper's clock forward by [ms] and runs whatever falls due. idle(0) runs only
     * the work that is already due, so posted callbacks can land without time passing.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first search for the first TextView whose text contains [text]. Because it matches a
     * part of the text, a status line that has a BPM value in it can still be found.
     */
    private fun find(root: View, text: String): View? = when {
        root is TextView && root.text.contains(text) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * The workout is started by clicking. Once the engine's snapshot reports running, the loop
     * steps the one-second tick by hand, and the wait ends when the activity marks the workout as
     * started.
     */
    private fun startWorkout() {
        activity.btnStartStopWorkout.performClick()
        waitFor {
            if (engine().liveTelemetry.value.iwtSnapshot.isRunning) engine().stepAuthoritativeOneSecondTick(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            activity.hasWorkoutStarted
        }
    }

    /**
     * The scanner opens as a dialog, so its rows must be searched from the latest dialog's window
     * and not from the activity's.
     */
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun openScanner() {
        find(activity.window.decorView, "Scan HR Devices")!!.performClick()
        idle(0)
    }

    /**
     * idle(2_000) gives the connect on the looper's clock time to finish. The assertion stops the
     * test here if the strap never connected.
     */
    private fun connectStrap() {
        openScanner()
        find(dialogRoot(), StandInHeartRateStrap.NAME)!!.performClick()
        idle(2_000)
        assertTrue(activity.isBleHrDeviceConnected)
    }

    /**
     * Robolectric's shadow of the adapter's LE scanner. Its activeScans holds the scans that were
     * started and not yet stopped.
     */
    private fun scanner() = shadowOf((activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)

    @Test
    fun scannerListsTheStrapAndRescanRunsOneFreshScan() {
        openScanner()
        assertTrue(find(dialogRoot(), "${StandInHeartRateStrap.ADDRESS} · -58 dBm") != null)
        assertTrue(find(dialogRoot(), "0x180D") != null)
        find(dialogRoot(), "Rescan")!!.performClick()
        idle(0)
        // The rescan left exactly one scan running, and the strap is listed once rather than
        // twice.
        assertEquals(1, scanner().activeScans.size)
        assertEquals(listOf(StandInHeartRateStrap.ADDRESS), activity.scannedBleDevices.map { it.mac })
        ShadowDialog.getLatestDialog().dismiss()
        idle(0)
        // Dismissing the scanner dialog also stops the scan.
        assertEquals(0, scanner().activeScans.size)
    }

    @Test
    fun connectedStrapFeedsWorkoutHeartRateAndADropShowsOnScreen() {
        connectStrap()
        // Picking a row in the scanner closes its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        startWorkout()
        strap.sendHeartRate(132)
        idle(100)
        assertEquals(132, engine().liveTelemetry.value.latestHeartRate?.rawBpm)
        assertEquals(132, activity.peakWorkoutHeartRateBpm)
        assertEquals(listOf(132), activity.realHeartRateHistory)
        assertTrue(activity.tvBleStatus.text.contains("132 BPM"))
        // Heart-rate recovery: the drop from the pause anchor 3-75 s after pausing.
        activity.btnCockpitPauseResume.performClick()
        waitFor { !activity.isWorkoutActive }
        idle(5_000)
        strap.sendHeartRate(110)
        idle(0)
        // The last BPM before the pause was 132. The 110 packet arrives 5 s after pausing, inside
        // the 3-75 s window, so the drop is 132 - 110 = 22.
        assertEquals(22, activity.measuredHrr60DropBpm)
        strap.goOffAir()
        idle(0)
        assertFalse(activity.isBleHrDeviceConnected)
        // Losing the link starts the reconnect ladder at the first of its six attempts.
        assertTrue(activity.tvBleStatus.text.contains("Reconnecting BLE #1/6"))
    }

    @Test
    fun wearableCadenceAndBandTotalsBecomeWorkoutSteps() {
        connectStrap()
        startWorkout()
        val before = engine().liveTelemetry.value.totalAcceptedSteps
        strap.sendCadence(120) // first packet counts 1 s: 2 steps
        strap.sendStepTotal(5_000) // baseline only
        idle(1_000)
        strap.sendStepTotal(5_010)
        idle(100)
        // The cadence packet adds 2 steps. The band total adds 5_010 - 5_000 = 10, because the
        // first total only set the baseline. Together they make 12.
        assertEquals(before + 12, engine().liveTelemetry.value.totalAcceptedSteps)
        assertEquals(120, activity.liveBleWearableCadenceSpm)
    }

    @Test
    fun rrIntervalsReachTheSleepSide() {
        connectStrap()
        strap.sendHeartRate(60, rrMs = listOf(1000, 800))
        idle(0)
        // The intervals are forwarded in arrival order while no workout is running.
        assertEquals(listOf(1000, 800), activity.sleepRrIntervalsMs)
    }

    @Test
    fun listRanksConnectingTargetThenHrThenWearableThenSystemLinkThenRssiThenKind() {
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        fun dev(mac: String, rssi: Int, hr: Boolean = false, wear: Boolean = false, kind: Int = 0, name: String = mac) =
            MainActivity.RealScannedBleDevice(adapter.getRemoteDevice(mac), name, mac, rssi, hr, wear, kind)
        activity.scannedBleDevices.addAll(listOf(
            dev("00:00:00:00:00:01", -40, kind = 2),
            dev("00:00:00:00:00:02", -40),
            dev("00:00:00:00:00:03", -90, kind = 1),
            dev("00:00:00:00:00:04", -30),
            dev("00:00:00:00:00:05", -95, name = "HUAWEI WATCH"),
            dev("00:00:00:00:00:06", -99, hr = true),
            dev("00:00:00:00:00:07", -99),
        ))
        activity.bleConnectingTargetMac = "00:00:00:00:00:07"
        // Device 7 comes first as the connecting target, even at -99 dBm. Device 6 is next as the
        // only HR device, then 5, ranked as wearable by its name. Device 3, with kind 1, follows
        // despite its -90. Then 4 at -30 comes before 2 at -40. Device 2 beats 1 at equal RSSI
        // because of its lower kind.
        assertEquals(listOf(7, 6, 5, 3, 4, 2, 1), activity.rankedScannedBleDevices().map { it.mac.last().digitToInt() })
    }

    @Test
    fun reconnectLadderEndsAfterSixthAttempt() {
        connectStrap()
        strap.goOffAir()
        idle(60_000)
        // Seven GATT clients means the first connect plus six reconnect attempts. After the sixth
        // attempt the target is cleared and the live BPM is zeroed.
        assertEquals(7, shadowOf(strap.device).bluetoothGatts.size)
        assertEquals(6, activity.bleReconnectAttemptCount)
        assertEquals("", activity.bleConnectingTargetMac)
        assertEquals(0, activity.liveBleHeartRateBpm)
        idle(60_000)
        // A further minute adds no GATT client, so the ladder has really stopped.
        assertEquals(7, shadowOf(strap.device).bluetoothGatts.size)
    }

    @Test
    fun heartRatePacketFlagsWithAndWithoutSensorContact() {
        connectStrap()
        // Contact detected, uint8 BPM.
        strap.sendHeartRate(88, skinContact = true)
        idle(0)
        // The BPM is read from a single byte after the flags.
        assertEquals(88, activity.liveBleHeartRateBpm)
        // Contact supported but not detected, uint16 BPM, energy expended and one R-R interval:
        // the BPM is read as 16 bits and the R-R interval after the energy field.
        strap.notify(StandInHeartRateStrap.HR_SERVICE, StandInHeartRateStrap.HR_MEASUREMENT, byteArrayOf(0x1D, 150.toByte(), 0, 0x10, 0x27, 0x34, 0x03))
        idle(0)
        assertEquals(150, activity.liveBleHeartRateBpm)
        // R-R values in this characteristic are in 1/1024 s units, so the expected value is that
        // field converted to whole milliseconds.
        assertEquals(listOf(801), activity.sleepRrIntervalsMs)
        // Off the skin a strap sends 0 BPM: no heart-rate state changes.
        strap.sendHeartRate(0, skinContact = false)
        idle(0)
        // The 0 BPM packet leaves the last reading unchanged and keeps the link up.
        assertEquals(150, activity.liveBleHeartRateBpm)
        assertTrue(activity.isBleHrDeviceConnected)
    }
}
