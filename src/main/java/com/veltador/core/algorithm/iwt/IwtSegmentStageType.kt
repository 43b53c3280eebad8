/*
 * Serializable segment stages, declared from IDLE through the intervals to COMPLETED.
 */
package com.veltador.core.algorithm.iwt

import kotlinx.serialization.Serializable

@Serializable
enum class IwtSegmentStageType {
    IDLE,
    WARM_UP,
    SLOW_RECOVERY,
    FAST_INTERVAL,
    COOL_DOWN,
    COMPLETED
}
