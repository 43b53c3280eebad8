package com.veltador.core.algorithm.metabolic

import kotlinx.serialization.Serializable

/**
 * MetabolicLedgerSnapshot is an immutable snapshot of the metabolic ledger state.
 */
@Serializable
data class MetabolicLedgerSnapshot(
    val activeDurationSec: Double = 0.0,
    val totalEnergyKcal: Double = 0.0,
    val totalFatEnergyKcal: Double = 0.0,
    val totalCarbsEnergyKcal: Double = 0.0,
    val totalFatGrams: Double = 0.0,
    val totalCarbsGrams: Double = 0.0,
    val effectiveFatFraction: Double = 0.5,
    val instantaneousFatFraction: Double = 0.5,
    val cumulativeBanisterTrimp: Double = 0.0,
    val hrTimeIntegralBpmSec: Double = 0.0,
    val validHrDurationSec: Double = 0.0,
    val sessionTimeWeightedMeanHrBpm: Int = 0,
    val lastEventSeqId: Long = 0L,
    val lastTimeSliceSeqId: Long = 0L,
    val snapshotVersion: Long = 0L,

    // [诊断] 原始运动学能量增量 vs 融合能量增量
    val lastSliceRawKinematicDeltaKcal: Double = 0.0,
    val lastSliceFusedEnergyDeltaKcal: Double = 0.0,
    val keytelFusionSliceCount: Int = 0
)
