/*
 * Serializable record of a heart-rate device; battery level defaults to null when not supplied.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

@Serializable
data class BleHeartRateDevice(
    val macAddress: String,
    val deviceName: String,
    val rssiDbm: Int,
    val batteryPercent: Int? = null,
    val isSimulated: Boolean = false
)
