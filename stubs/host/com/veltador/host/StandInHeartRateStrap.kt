/*
 * STAND-IN: a Bluetooth heart-rate strap, which this machine lacks; it is not part of the app.
 * Switched on, it puts one peripheral on the Robolectric phone's air through Robolectric's
 * Bluetooth shadows: a scan result advertising the heart-rate service 0x180D with its name, and on
 * every GATT connection the app opens to it a GATT table of heart rate (0x180D / 0x2A37), running
 * speed and cadence (0x1814 / 0x2A53) and band step totals (0xFEE0 / 0xFF06), each with its CCCD
 * (0x2902). Values given to it (the host's `hr <bpm>` command, or a test) go out as the standard
 * notification packets to a connection that has switched that characteristic's notifications on,
 * as a real strap does. Taken off the air, it drops its links and answers new connections with
 * GATT error 133. It holds no app behaviour: the app's own scan and GATT code runs against it.
 */
package com.veltador.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

/** One heart-rate strap on the phone's air; [switchOn] makes it and turns the phone's Bluetooth on. */
class StandInHeartRateStrap private constructor(context: Context) {
    /** The strap as the phone's Bluetooth sees it. */
    val device: BluetoothDevice
    private val links = ArrayList<BluetoothGatt>()
    private val main = Handler(Looper.getMainLooper())

    /** False after [goOffAir]: links are dropped and new connections fail. */
    var onAir = true
        private set

    init {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { gatt -> main.post { answerConnection(gatt) } }
        // Advertising data: flags, the complete 16-bit service list (0x180D) and the complete name.
        val name = NAME.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (name.size + 1).toByte(), 0x09) + name
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), RSSI, SystemClock.elapsedRealtimeNanos()))
    }

    /** A new GATT table for one connection, as the strap's server holds it. */
    private fun gattTable(): List<BluetoothGattService> = listOf(
        HR_SERVICE to characteristic(HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ),
        RSC_SERVICE to characteristic(RSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
        BAND_SERVICE to characteristic(BAND_STEPS, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ),
    ).map { (uuid, ch) -> BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(ch) } }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    /** Accepts a connection the app opened (its table becomes discoverable), or refuses it with 133 when off the air. */
    private fun answerConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        if (!onAir) {
            shadow.gattCallback?.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        gattTable().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        links += gatt
        shadow.notifyConnection(ADDRESS)
    }

    /** Leaves the air: every link drops with a supervision timeout (8) and later connections fail. */
    fun goOffAir() {
        onAir = false
        links.toList().forEach { gatt ->
            val shadow = shadowOf(gatt)
            // The link is gone before the app hears of it, so the app's own disconnect() finds nothing to end.
            ReflectionHelpers.setField(shadow, "isConnected", false)
            if (!shadow.isClosed) shadow.gattCallback?.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        }
        links.clear()
    }

    /** Sends one heart-rate measurement (0x2A37): [bpm], the skin-contact bits, and R-R intervals in ms when given. */
    fun sendHeartRate(bpm: Int, rrMs: List<Int> = emptyList(), skinContact: Boolean = true) {
        val wide = bpm > 255
        var flags = 0x04 or (if (skinContact) 0x02 else 0) or (if (wide) 0x01 else 0)
        if (rrMs.isNotEmpty()) flags = flags or 0x10
        val out = ArrayList<Byte>()
        out += flags.toByte()
        out += (bpm and 0xFF).toByte()
        if (wide) out += (bpm shr 8).toByte()
        rrMs.forEach { ms -> val raw = Math.round(ms * 1024.0 / 1000.0).toInt(); out += (raw and 0xFF).toByte(); out += (raw shr 8).toByte() }
        notify(HR_SERVICE, HR_MEASUREMENT, out.toByteArray())
    }

    /** Sends one running speed and cadence measurement (0x2A53): speed in m/s, cadence in steps per minute. */
    fun sendCadence(spm: Int, speedMps: Double = 1.4) {
        val speed = Math.round(speedMps * 256).toInt()
        notify(RSC_SERVICE, RSC_MEASUREMENT, byteArrayOf(0, (speed and 0xFF).toByte(), (speed shr 8).toByte(), spm.toByte()))
    }

    /** Sends the band's step total (0xFF06), a little-endian 32-bit count. */
    fun sendStepTotal(total: Int) =
        notify(BAND_SERVICE, BAND_STEPS, ByteArray(4) { i -> (total shr (8 * i)).toByte() })

    /** Sends [value] as a raw notification of [characteristic] under [service] (any packet layout). */
    fun notify(service: UUID, characteristic: UUID, value: ByteArray) {
        links.removeAll { shadowOf(it).isClosed }
        links.forEach { gatt ->
            val shadow: ShadowBluetoothGatt = shadowOf(gatt)
            val ch = gatt.getService(service)?.getCharacteristic(characteristic) ?: return@forEach
            val cccd = ch.getDescriptor(CCCD)?.value ?: return@forEach
            if (!cccd.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && !cccd.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) return@forEach
            @Suppress("DEPRECATION")
            ch.value = value
            shadow.gattCallback?.onCharacteristicChanged(gatt, ch, value)
        }
    }

    companion object {
        const val NAME = "StandIn HRM"
        const val ADDRESS = "C0:FF:EE:18:0D:01"
        const val RSSI = -58
        const val GATT_ERROR = 133
        val HR_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HR_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val RSC_SERVICE: UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb")
        val RSC_MEASUREMENT: UUID = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb")
        val BAND_SERVICE: UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb")
        val BAND_STEPS: UUID = UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Puts the strap on the air of the phone behind [context]. */
        @JvmStatic
        fun switchOn(context: Context): StandInHeartRateStrap = StandInHeartRateStrap(context)
    }
}
