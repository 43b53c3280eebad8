/*
 * Lists the serializable states a Bluetooth heart-rate connection can be in.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class BleConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED_STREAMING, RECONNECTING_BACKOFF }
