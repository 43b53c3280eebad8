/*
 * Serializable record of one step sample: the step delta, the cadence and timestamps taken from
 * several clocks.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be absent when decoding, and a missing arrival time takes the
 * value of monotonicTimestampMs.
 */
@Serializable
data class StepObservation(
    val source: StepEventSource,
    val monotonicTimestampMs: Long,
    val sequenceId: Long = 0,
    val stepsDelta: Int,
    val cadenceSpm: Int,
    val evidenceQuality: Double = 1.0,
    val cumulativeHardwareSessionSteps: Int? = null,
    val sensorEventTimestampNs: Long = 0,
    val arrivalElapsedRealtimeMs: Long = monotonicTimestampMs,
    val rawStepCounterSinceBoot: Int? = null,
)
