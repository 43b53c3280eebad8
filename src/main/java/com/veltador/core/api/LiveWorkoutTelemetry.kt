/*
 * Bundles one session's live workout state into one serializable value: the IwtWorkoutSnapshot,
 * the latest kinematic and heart-rate readings (null until one exists), weekly fast-walk minutes
 * against a goal, the metabolic ledger, step totals and the closed-loop cadence target.
 */
package com.veltador.core.api

import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but sessionId, iwtSnapshot, the two nullable
 * readings and the weekly minutes must always be present.
 */
@Serializable
data class LiveWorkoutTelemetry(
    val sessionId: String,
    val iwtSnapshot: IwtWorkoutSnapshot,
    val latestKinematics: FusedKinematicPoint?,
    val latestHeartRate: HeartRateEvaluation?,
    val weeklyEffectiveFastWalkMinutes: Int,
    val weeklyGoalMinutes: Int = 60,
    val latestMetabolicLedger: MetabolicLedgerSnapshot = MetabolicLedgerSnapshot(),
    val totalAcceptedSteps: Int = 0,
    val lastAcceptedStepsDelta: Int = 0,
    /**
     * 虚拟观测仪 HRR 比率，默认 0.42。
     */
    val virtualObserverHrrRatio: Double = 0.42,
    val closedLoopTargetSpm: Int = 0,
    val closedLoopAdjustmentDeltaSpm: Int = 0
)
