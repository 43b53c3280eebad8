/*
 * Carries one heart-rate reading with its format flags, contact state, energy, RR intervals and
 * simulation marker.
 */
package com.veltador.module.health

data class BleHeartRatePacket(
    val timestampMs: Long,
    val heartRateBpm: Int,
    val isUint16Format: Boolean,
    val sensorContactSupported: Boolean,
    val sensorContactDetected: Boolean,
    val energyExpendedKj: Int?,
    val rrIntervalsMs: List<Double>,
    val isSimulated: Boolean = false
)
