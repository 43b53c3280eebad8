/*
 * Holds one timestamped position sample with its speed, cadence and stride, plus running totals
 * for distance, elevation gain and calories, as an immutable serializable value.
 */
package com.veltador.core.algorithm.kinematics

import kotlinx.serialization.Serializable

/**
 * Because the last two fields have defaults, input that omits them still decodes, with 0.0 and
 * true.
 */
@Serializable
data class FusedKinematicPoint(
    val timestampMs: Long,
    val latitudeWgs84: Double,
    val longitudeWgs84: Double,
    val altitudeMeters: Double,
    val confidence: LocationSourceConfidence,
    val instantaneousSpeedMps: Double,
    val cadenceSpm: Int,
    val dynamicStrideMeters: Double,
    val cumulativeDistanceMeters: Double,
    val cumulativeElevationGainMeters: Double,
    val cumulativeCaloriesKcal: Double,
    val lastFrameCaloriesDeltaKcal: Double = 0.0,
    val hasValidOrigin: Boolean = true
)
