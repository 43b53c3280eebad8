/*
 * Finds, connects to and streams from Bluetooth LE heart rate straps, turning GATT Heart Rate
 * Measurement notifications into parsed packets on a shared flow. Scanning, connect, disconnect,
 * the GATT callbacks and the reconnect and simulation coroutines all write the same
 * connectionState and connectedDevice flows. userInitiatedDisconnect and targetMacAddress decide
 * whether a dropped link is redialled with growing delays or left idle, so connect must have run
 * before recovery can do anything. When no usable adapter exists and simulation is allowed, a
 * coroutine builds measurement payloads that pass through the same parser, so consumers see a
 * single packet path.
 */
package com.veltador.module.health

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import com.veltador.core.api.BleConnectionState
import com.veltador.core.api.BleHeartRateDevice

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow

/**
 * A null context leaves the adapter null, so every hardware path falls back to simulation or
 * failure depending on allowSimulationInDebugOrTest; the default scope runs loops on the IO
 * dispatcher, and its SupervisorJob keeps one failed loop from cancelling the other.
 */
class BleGattHeartRateManager(
    private val context: Context? = null,
    private val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val allowSimulationInDebugOrTest: Boolean = false
) {

    companion object {
        // Standard Bluetooth SIG GATT UUIDs
        val UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        /**
         * Client Characteristic Configuration descriptor, written with the enable-notification
         * value in onServicesDiscovered so the strap starts pushing measurements.
         */
        val UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Exponential backoff retry delays (in ms): 1s, 2s, 4s, 8s
        val BACKOFF_DELAYS_MS = longArrayOf(1000L, 2000L, 4000L, 8000L)
    }

    /**
     * Starts DISCONNECTED and moves through SCANNING, CONNECTING, RECONNECTING_BACKOFF and
     * CONNECTED_STREAMING, written from callers, GATT callbacks and the external scope.
     */
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()

    /**
     * Set on GATT connect or simulation start, updated in place when a battery read arrives, and
     * cleared on disconnect or when backoff gives up.
     */
    private val _connectedDevice = MutableStateFlow<BleHeartRateDevice?>(null)
    val connectedDevice: StateFlow<BleHeartRateDevice?> = _connectedDevice.asStateFlow()

    /**
     * No replay, so late subscribers see only new packets; tryEmit never suspends, and once 64
     * packets wait on a slow collector further packets are dropped instead of blocking the caller.
     */
    private val _rawPacketStream = MutableSharedFlow<BleHeartRatePacket>(
        extraBufferCapacity = 64
    )
    val rawPacketStream: SharedFlow<BleHeartRatePacket> = _rawPacketStream.asSharedFlow()

    /**
     * Only one GATT client is kept; each new attempt closes the previous one before replacing it.
     */
    private var activeGatt: BluetoothGatt? = null
    private var reconnectJob: Job? = null
    private var simulationJob: Job? = null
    /**
     * Set true only by disconnect and false only by connect; the GATT callback, the backoff loop
     * and the simulation loop read it to decide whether to stop.
     */
    private var userInitiatedDisconnect = false
    /**
     * Remembers which strap to dial again; disconnect clears it, after which
     * triggerTransientDisconnectForRecovery does nothing.
     */
    private var targetMacAddress: String? = null
    /**
     * Backoff waits used since the link was last up, so failed dials continue the schedule
     * instead of restarting it; a connect, a link that comes up or giving up sets it back to 0.
     */
    private var reconnectAttemptsUsed = 0

    /**
     * Resolved once on first use; stays null when there is no context or no Bluetooth system
     * service.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    /**
     * Scans for BLE heart rate straps and emits the discovered devices sorted by signal strength.
     * Falls back to simulated devices when no scanner is available and simulation is allowed.
     */
    fun scanHeartRateDevices(): Flow<List<BleHeartRateDevice>> = callbackFlow {
        // The flow is cold, so each collector starts its own scan and sets this state when
        // collection begins.
        _connectionState.value = BleConnectionState.SCANNING
        // Keyed by MAC, so repeated advertisements from one strap replace its entry instead of
        // adding duplicates.
        val scannedDevices = ConcurrentHashMap<String, BleHeartRateDevice>()

        val adapter = bluetoothAdapter
        // A disabled adapter is treated the same as a missing one.
        val leScanner = if (adapter?.isEnabled == true) adapter.bluetoothLeScanner else null

        if (leScanner == null) {
            if (allowSimulationInDebugOrTest) {
                // Emit simulated sensors when no scanner is available
                val sim1 = BleHeartRateDevice("A0:9E:1A:7F:18:0D", "[SIM] Polar H10 Heart Rate Sensor", -54, 92, true)
                val sim2 = BleHeartRateDevice("C4:8D:2B:9E:2A:37", "[SIM] Garmin HRM-Pro Plus", -63, 85, true)
                scannedDevices[sim1.macAddress] = sim1
                scannedDevices[sim2.macAddress] = sim2
                // Sorted by RSSI descending, the -54 dBm entry comes before the -63 dBm one.
                trySend(scannedDevices.values.sortedByDescending { it.rssiDbm })
            } else {
                trySend(emptyList())
                _connectionState.value = BleConnectionState.DISCONNECTED
            }
            // Holds the flow open until the collector cancels, then resets SCANNING to
            // DISCONNECTED; a state already changed elsewhere, such as by connect, is left alone.
            awaitClose {
                if (_connectionState.value == BleConnectionState.SCANNING) {
                    _connectionState.value = BleConnectionState.DISCONNECTED
                }
            }
            return@callbackFlow
        }

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val mac = device.address ?: return
                // Prefers the advertised name, then the device's own name, then a label built from
                // the MAC.
                val name = result.scanRecord?.deviceName ?: device.name ?: "BLE HR Sensor ($mac)"
                val rssi = result.rssi
                val model = BleHeartRateDevice(
                    macAddress = mac,
                    deviceName = name,
                    rssiDbm = rssi,
                    batteryPercent = scannedDevices[mac]?.batteryPercent,
                    isSimulated = false
                )
                scannedDevices[mac] = model
                // Every result re-emits the whole list, so the collector always holds the current
                // set ordered strongest first.
                trySend(scannedDevices.values.sortedByDescending { it.rssiDbm })
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                // Batched results go through the single-result path, so they update the map and
                // emit the same way.
                results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            }

            // A failed scan only resets the state; the flow stays open and emits nothing more
            // until cancelled.
            override fun onScanFailed(errorCode: Int) {
                if (_connectionState.value == BleConnectionState.SCANNING) {
                    _connectionState.value = BleConnectionState.DISCONNECTED
                }
            }
        }

        // Only advertisers of the Heart Rate service match, so other BLE devices never reach the
        // map.
        val scanFilters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID_HEART_RATE_SERVICE)).build()
        )
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        leScanner.startScan(scanFilters, scanSettings, scanCallback)

        // stopScan is wrapped so an exception from it cannot skip the state reset that follows.
        awaitClose {
            runCatching { leScanner.stopScan(scanCallback) }
            if (_connectionState.value == BleConnectionState.SCANNING) {
                _connectionState.value = BleConnectionState.DISCONNECTED
            }
        }
    }

    /**
     * Connects to a Bluetooth device by MAC address. If the BLE adapter is unavailable, falls back to the
     * simulated stream when simulation is allowed, and fails otherwise.
     */
    suspend fun connect(macAddress: String): Result<Unit> = runCatching {
        // Clearing the flag first lets later link losses schedule reconnects again after an
        // earlier disconnect.
        userInitiatedDisconnect = false
        targetMacAddress = macAddress
        reconnectAttemptsUsed = 0
        // Pending reconnect or simulation loops are stopped so they cannot overwrite the state of
        // this new attempt.
        reconnectJob?.cancel()
        simulationJob?.cancel()

        _connectionState.value = BleConnectionState.CONNECTING

        val adapter = bluetoothAdapter
        // Without adapter, context or an enabled radio, the call either switches to the simulated
        // stream or fails; runCatching turns the thrown exception into a failed Result.
        if (adapter == null || context == null || !adapter.isEnabled) {
            if (allowSimulationInDebugOrTest) {
                startHardwareSimulationStream(macAddress)
            } else {
                _connectedDevice.value = null
                _connectionState.value = BleConnectionState.DISCONNECTED
                throw IllegalStateException("BLE hardware unavailable or Bluetooth adapter is disabled in production mode")
            }
            return@runCatching
        }

        // Success means only that the attempt started; the outcome arrives through gattCallback
        // and connectionState. autoConnect is false, so Android makes one direct attempt and link
        // loss is left to the backoff loop.
        val device = adapter.getRemoteDevice(macAddress)
        activeGatt?.close()
        activeGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    suspend fun disconnect() {
        // Set before closing the client so the DISCONNECTED callback and any running loop see it
        // and do not reconnect.
        userInitiatedDisconnect = true
        targetMacAddress = null
        reconnectJob?.cancel()
        simulationJob?.cancel()

        // Errors from the client are swallowed so the fields and flows below are always reset.
        runCatching {
            activeGatt?.disconnect()
            activeGatt?.close()
        }
        activeGatt = null
        _connectedDevice.value = null
        _connectionState.value = BleConnectionState.DISCONNECTED
    }

    /**
     * Parses a raw heart rate measurement payload and emits it on the packet stream.
     * Payloads that cannot be parsed are dropped.
     */
    fun onRawCharacteristicChanged(payload: ByteArray, timestampMs: Long = System.currentTimeMillis(), isSimulated: Boolean = false) {
        // Too-short or truncated payloads yield null and are dropped without an error.
        val packet = parseHeartRateMeasurementPayload(payload, timestampMs, isSimulated) ?: return
        _rawPacketStream.tryEmit(packet)
    }

    /**
     * Forces the backoff path without closing the client; each attempt closes activeGatt before
     * dialling. Does nothing after a user disconnect or before any connect.
     */
    fun triggerTransientDisconnectForRecovery() {
        if (userInitiatedDisconnect) return
        val mac = targetMacAddress ?: return
        scheduleExponentialBackoffReconnect(mac)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The model uses a fixed RSSI of -55 since none is read here, and keeps any known
            // battery level; state stays CONNECTING until services are found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                reconnectAttemptsUsed = 0
                val device = gatt.device
                val macAddress = device.address
                val name = device.name ?: "BLE HR Strap"
                val model = BleHeartRateDevice(macAddress, name, -55, _connectedDevice.value?.batteryPercent)
                _connectedDevice.value = model

                // Notifications can only be enabled once discovery finishes, which continues in
                // onServicesDiscovered.
                gatt.discoverServices()

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                runCatching { gatt.close() }
                if (userInitiatedDisconnect) {
                    _connectionState.value = BleConnectionState.DISCONNECTED
                    _connectedDevice.value = null
                } else {
                    // Falls back to the callback's own device address when no target is recorded.
                    val targetMac = targetMacAddress ?: gatt.device.address
                    scheduleExponentialBackoffReconnect(targetMac)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On failed discovery, or when the strap lacks the heart rate service or
            // characteristic, this returns early and state remains CONNECTING.
            if (status != BluetoothGatt.GATT_SUCCESS) return

            val hrService = gatt.getService(UUID_HEART_RATE_SERVICE) ?: return
            val hrChar = hrService.getCharacteristic(UUID_HEART_RATE_MEASUREMENT) ?: return

            // Local registration routes notifications to this callback; the CCCD write below tells
            // the strap to send them.
            gatt.setCharacteristicNotification(hrChar, true)
            val descriptor = hrChar.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG)
            if (descriptor != null) {
                // Android 13 added a writeDescriptor overload taking the value directly; older
                // releases need the value set on the descriptor first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(descriptor)
                }
            }

            // Set without waiting for the descriptor write to finish, and also when the strap has
            // no CCCD.
            _connectionState.value = BleConnectionState.CONNECTED_STREAMING

            // Fetch battery characteristic; with a CCCD write pending it waits for
            // onDescriptorWrite, since Android runs one GATT operation at a time.
            val batteryService = gatt.getService(UUID_BATTERY_SERVICE)
            val batteryChar = batteryService?.getCharacteristic(UUID_BATTERY_LEVEL)
            if (batteryChar != null && descriptor == null) {
                // The result arrives in onCharacteristicRead, which updates the battery on
                // connectedDevice.
                gatt.readCharacteristic(batteryChar)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            gatt.getService(UUID_BATTERY_SERVICE)?.getCharacteristic(UUID_BATTERY_LEVEL)?.let { gatt.readCharacteristic(it) }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == UUID_HEART_RATE_MEASUREMENT) {
                // Older releases call this overload and carry the data on the characteristic
                // itself.
                @Suppress("DEPRECATION")
                val payload = characteristic.value ?: return
                onRawCharacteristicChanged(payload, System.currentTimeMillis(), false)
            }
        }

        // Newer releases call this overload and pass the value in.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == UUID_HEART_RATE_MEASUREMENT) {
                onRawCharacteristicChanged(value, System.currentTimeMillis(), false)
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == UUID_BATTERY_LEVEL) {
                @Suppress("DEPRECATION")
                val batteryByte = characteristic.value?.firstOrNull() ?: return
                // Masking reads the byte as unsigned, so 0xFF becomes 255 and is then clamped to
                // 100.
                val batteryVal = batteryByte.toInt() and 0xFF
                // If connectedDevice was cleared meanwhile, the copy is null and nothing changes.
                _connectedDevice.value = _connectedDevice.value?.copy(batteryPercent = batteryVal.coerceIn(0, 100))
            }
        }
    }

    private fun scheduleExponentialBackoffReconnect(macAddress: String) {
        // Cancelling first keeps a single loop, so repeated link losses continue one schedule
        // rather than stacking loops.
        reconnectJob?.cancel()
        reconnectJob = externalScope.launch {
            _connectionState.value = BleConnectionState.RECONNECTING_BACKOFF

            // Up to four attempts after waits of 1, 2, 4 and 8 seconds, so the loop gives up after
            // about 15 seconds of waiting; a failed dial's disconnect resumes at the next wait.
            for (delayMs in BACKOFF_DELAYS_MS.drop(reconnectAttemptsUsed)) {
                // Checked both before and after each wait so a disconnect during the delay stops
                // the loop before it dials.
                if (!isActive || userInitiatedDisconnect) return@launch
                delay(delayMs)
                if (userInitiatedDisconnect) return@launch

                _connectionState.value = BleConnectionState.CONNECTING
                reconnectAttemptsUsed++
                val adapter = bluetoothAdapter
                if (adapter != null && context != null && adapter.isEnabled) {
                    try {
                        val device = adapter.getRemoteDevice(macAddress)
                        activeGatt?.close()
                        activeGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                        // If the link comes up and drops again later, the DISCONNECTED callback
                        // calls this method and the schedule starts over from one second.
                        return@launch // Connection handshake initiated!
                    } catch (e: Throwable) {
                        // Retry after the next backoff delay
                    }
                } else if (allowSimulationInDebugOrTest) {
                    // Without hardware the retry switches to the simulated stream when allowed;
                    // otherwise it falls through and waits out the remaining delays.
                    startHardwareSimulationStream(macAddress)
                    return@launch
                }
                _connectionState.value = BleConnectionState.RECONNECTING_BACKOFF
            }

            // If max retries exhaust without stable signal, fallback gracefully to Disconnected
            reconnectAttemptsUsed = 0
            _connectedDevice.value = null
            _connectionState.value = BleConnectionState.DISCONNECTED
        }
    }

    /**
     * Emits a simulated heart rate measurement payload once per second,
     * including one RR interval in 1/1024 s units.
     */
    private fun startHardwareSimulationStream(macAddress: String) {
        // With simulation off, the device is cleared and nothing is streamed.
        if (!allowSimulationInDebugOrTest) {
            _connectedDevice.value = null
            _connectionState.value = BleConnectionState.DISCONNECTED
            return
        }
        // Fixed RSSI and battery values; the name embeds the requested MAC.
        val model = BleHeartRateDevice(macAddress, "[SIM] Polar H10 ($macAddress)", -52, 94, true)
        _connectedDevice.value = model
        _connectionState.value = BleConnectionState.CONNECTED_STREAMING

        // Replacing a running simulation keeps one stream per manager.
        simulationJob?.cancel()
        simulationJob = externalScope.launch {
            var loopCounter = 0
            // Stops on cancellation or a user disconnect; the one-second delay below is also where
            // cancellation takes effect.
            while (isActive && !userInitiatedDisconnect) {
                // Alternate every 180 ticks between about 106-110 BPM and 136-142 BPM
                val phase = loopCounter / 180
                // Ticks 0 to 179 give 106 + counter % 5, e.g. 106 at tick 0; ticks 180 to 359 give
                // 136 + counter % 7, e.g. 141 at tick 180 since 180 % 7 is 5.
                val targetBpm = if (phase % 2 == 1) 136 + (loopCounter % 7) else 106 + (loopCounter % 5)

                // Compute physical time interval between beats in 1/1024s units
                val rrIntervalUnits = ((60.0 / targetBpm.toDouble()) * 1024.0).toInt()

                // Flags 0x16: 8-bit HR, sensor contact supported and detected, no energy expended, RR interval present
                val flags = 0x16
                val heartRateByte = (targetBpm and 0xFF).toByte()
                // At 106 BPM the interval is 60 / 106 × 1024 ≈ 579.6, truncated to 579 and sent
                // little-endian as low byte 0x43 and high byte 0x02.
                val rrByteLow = (rrIntervalUnits and 0xFF).toByte()
                val rrByteHigh = ((rrIntervalUnits shr 8) and 0xFF).toByte()

                val simulatedPayload = byteArrayOf(flags.toByte(), heartRateByte, rrByteLow, rrByteHigh)
                // Passing through the normal parser, marked simulated, gives consumers the same
                // packet format as hardware.
                onRawCharacteristicChanged(simulatedPayload, System.currentTimeMillis(), true)
                loopCounter++

                delay(1000)
            }
        }
    }

    /**
     * Parses a GATT Heart Rate Measurement (UUID 0x2A37) payload; returns null if it is too short.
     */
    fun parseHeartRateMeasurementPayload(bytes: ByteArray, timestampMs: Long = System.currentTimeMillis(), isSimulated: Boolean = false): BleHeartRatePacket? {
        // A flags byte plus one heart rate byte is the minimum payload.
        if (bytes.size < 2) return null

        val flags = bytes[0].toInt() and 0xFF
        val isHeartRate16Bit = (flags and 0x01) != 0
        // Bits 1 and 2 form the sensor contact field: 0 or 1 mean contact detection is not
        // supported, 2 means supported but no contact, and 3 means supported with contact.
        val sensorContactStatus = (flags and 0x06) shr 1
        val hasSensorContact = sensorContactStatus == 3
        val isSensorContactSupported = sensorContactStatus >= 2
        val hasEnergyExpended = (flags and 0x08) != 0
        val hasRrIntervals = (flags and 0x10) != 0

        var currentIndex = 1
        val heartRateBpm: Int
        if (isHeartRate16Bit) {
            // The 16-bit value is little-endian, so bytes 0x2C then 0x01 give 300 BPM.
            if (bytes.size < 3) return null
            val lsb = bytes[currentIndex++].toInt() and 0xFF
            val msb = bytes[currentIndex++].toInt() and 0xFF
            heartRateBpm = (msb shl 8) or lsb
        } else {
            heartRateBpm = bytes[currentIndex++].toInt() and 0xFF
        }

        // Parse Energy Expended if present (2 bytes)
        var energyExpended: Int? = null
        if (hasEnergyExpended) {
            // A flagged but missing energy field rejects the whole payload.
            if (bytes.size < currentIndex + 2) return null
            val lsb = bytes[currentIndex++].toInt() and 0xFF
            val msb = bytes[currentIndex++].toInt() and 0xFF
            energyExpended = (msb shl 8) or lsb
        }

        // Parse RR intervals if present (each 2 bytes, converted from 1/1024s to milliseconds)
        val rrIntervalsMs = mutableListOf<Double>()
        if (hasRrIntervals) {
            // Reads pairs while two bytes remain, so an odd trailing byte is ignored and an empty
            // tail gives an empty list.
            while (currentIndex + 1 < bytes.size) {
                val lsb = bytes[currentIndex++].toInt() and 0xFF
                val msb = bytes[currentIndex++].toInt() and 0xFF
                val rrRaw = (msb shl 8) or lsb
                // Convert 1/1024s to ms: ms = (raw / 1024.0) * 1000.0
                val rrMs = (rrRaw.toDouble() / 1024.0) * 1000.0
                rrIntervalsMs.add(rrMs)
            }
        }

        // Payload 0x16, 106, 0x43, 0x02 yields 106 BPM in 8-bit format, contact detected and
        // supported, no energy, and one RR interval of about 565.4 ms.
        return BleHeartRatePacket(
            timestampMs = timestampMs,
            heartRateBpm = heartRateBpm,
            isUint16Format = isHeartRate16Bit,
            sensorContactSupported = isSensorContactSupported,
            sensorContactDetected = hasSensorContact,
            energyExpendedKj = energyExpended,
            rrIntervalsMs = rrIntervalsMs,
            isSimulated = isSimulated
        )
    }
}
