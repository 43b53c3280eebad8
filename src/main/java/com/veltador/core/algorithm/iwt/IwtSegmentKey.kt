/*
 * Identifies a workout segment by stage, set index and ordinal, defaulting to IDLE.
 */
package com.veltador.core.algorithm.iwt

import kotlinx.serialization.Serializable

@Serializable
data class IwtSegmentKey(
    val stageType: IwtSegmentStageType = IwtSegmentStageType.IDLE,
    val setIndex: Int = 0,
    val segmentOrdinal: Int = 0
)
