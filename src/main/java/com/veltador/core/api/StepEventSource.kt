/*
 * Serializable tags naming the source of a step event, from hardware detectors to a test
 * simulator.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class StepEventSource {
    HARDWARE_STEP_DETECTOR_ACTIVITY,

    HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE,

    BATCH_STEP_SYNC,

    ACCELEROMETER_FALLBACK,

    TEST_SIMULATOR,
}
