package com.veltador.core.api

import kotlinx.serialization.Serializable

/** 不可变训练快照。 */
@Serializable
data class SavedWorkoutSessionRecord(
    val sessionId: String,
    val timestampLabel: String,
    val totalDurationSec: Int,
    val activeWorkoutSec: Int,
    val pausedDurationSec: Int,
    val effectiveFastWalkSec: Int,
    val sessionSteps: Int,
    val fusedDistanceMeters: Double,
    val caloriesKcal: Double,
    val fatBurnGrams: Double,
    val glucoseOxidizedGrams: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
    val maxAltMeters: Double,
    val minAltMeters: Double,
    val avgCadenceSpm: Int,
    val avgHeartRateBpm: Int,
    val maxHeartRateBpm: Int,
    val hrr60DropBpm: Int,
    val gaitCvPct: Float,
    val stepSourceMode: Int,

    val trackPoints: List<TaggedGpsTrackPoint>,
    val altitudeSamples: List<Float>,
    val altitudeMarkers: List<ChartVerticalEventMarker>,
    val heartRateSamples: List<Int>,
    val heartRateMarkers: List<ChartVerticalEventMarker>,

    // === 可选字段（带默认值） ===
    val planTitle: String = "信州大学标准 3+3 间歇快走",
    val cadenceSamples: List<Int> = emptyList(),
    val trimpScore: Int = 0,
    val aerobicDecouplingPct: Float = 0f,
    val eq6MwdMeters: Int = 0,
    val estimatedStrideDistanceMeters: Double = 0.0,

    // === 快照版本、持久化状态与对账字段 ===
    val snapshotVersion: Long = 0L,
    val persistenceState: WorkoutSavePersistenceState = WorkoutSavePersistenceState.PENDING_SAVE,
    val lastSaveFailureReason: String? = null,
    val startTimeUtcMs: Long = 0L,
    val banisterTrimp: Double = 0.0,
    // 处方标识
    val prescriptionId: String = "shinshu_standard_3x3",
    // 对账冲突原因
    val reconciliationConflictReason: String? = null
)
