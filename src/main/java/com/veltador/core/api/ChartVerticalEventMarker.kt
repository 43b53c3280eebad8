/*
 * Serializable chart label tied to a sample index and an integer event type.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ChartVerticalEventMarker(
    val sampleIndex: Int,
    val eventType: Int,
    val label: String
)
