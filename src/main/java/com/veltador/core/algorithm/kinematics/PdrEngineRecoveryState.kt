package com.veltador.core.algorithm.kinematics

import kotlinx.serialization.Serializable

/**
 * PDR 引擎可持久化恢复状态。
 */
@Serializable
data class PdrEngineRecoveryState(
    val schemaVersion: Int = 2,
    val totalDistanceMeters: Double = 0.0,
    val totalElevationGainMeters: Double = 0.0,
    val totalCaloriesKcal: Double = 0.0,
    val filteredLat: Double? = null,
    val filteredLng: Double? = null,
    val filteredAlt: Double? = null,
    val variance: Double = -1.0,
    val lastTimestampMs: Long = 0L,
    val weinbergKSlow: Double = 0.405,
    val weinbergKFast: Double = 0.432,
    val hasValidOrigin: Boolean = false,
)
