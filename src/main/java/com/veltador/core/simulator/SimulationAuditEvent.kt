/*
 * Holds one simulation record keyed by a second index, pairing an event type with audio,
 * posture-cue, location, heart-rate, cadence and stride values.
 */
package com.veltador.core.simulator

import com.veltador.core.algorithm.heartrate.HeartRateZone
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import com.veltador.core.api.AudioPriorityLevel
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer, so every property type needs one too;
 * audioPriority and postureCue are the only properties that may be null.
 */
@Serializable
data class SimulationAuditEvent(
    val secondIndex: Int,
    val formattedTime: String,
    val eventType: String,
    val audioPriority: AudioPriorityLevel?,
    val postureCue: PostureCueTrigger?,
    val locationConfidence: LocationSourceConfidence,
    val heartRateBpm: Int,
    val heartRateZone: HeartRateZone,
    val cadenceSpm: Int,
    val strideMeters: Double,
    val descriptionCn: String
)
