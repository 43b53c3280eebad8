/*
 * Declares the heart-rate hub contract: observable connection state and connected device, a stream
 * of evaluated heart-rate readings, and suspend calls to connect, disconnect and sync resting
 * rate, alongside a device-scanning flow.
 */
package com.veltador.core.api

import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface IHealthHubService {
    val connectionState: StateFlow<BleConnectionState>
    val connectedDevice: StateFlow<BleHeartRateDevice?>
    val heartRateStream: Flow<HeartRateEvaluation>

    fun scanStandardHeartRateDevices(): Flow<List<BleHeartRateDevice>>
    suspend fun connectBleDevice(macAddress: String): Result<Unit>
    suspend fun disconnectBleDevice()
    suspend fun syncRestingHeartRateFromSystemHealth(): Result<Int>
}
