package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * 带状态标记的 GPS 轨迹点
 */
@Serializable
data class TaggedGpsTrackPoint(
    val lat: Double,
    val lng: Double,
    val state: Int,
    val timestampMs: Long = System.currentTimeMillis()
)
