package com.veltador.core.api

import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import kotlinx.serialization.Serializable

/**
 * 結算契約：代表訓練任務完全收束時的終局快照
 */
@Serializable
data class AuthoritativeWorkoutSettlement(
    val sessionId: String,
    val startTimeUtcMs: Long,
    
    // 封裝最後一裝的生理與訊號快照
    val finalSnapshot: IwtWorkoutSnapshot,
    
    // 記錄最後的動力學輪廓
    val finalKinematics: FusedKinematicPoint?,
    
    // 獨立封裝核決完工的內部代謝帳本
    val settledLedger: MetabolicLedgerSnapshot,
    
    // 累計數據
    val totalAcceptedSteps: Int,
    val totalDistanceMeters: Double,
    val elevationGainMeters: Double,
    
    val isPersistedToDatabase: Boolean = false,
    val prescriptionId: String = "shinshu_standard_3x3",
    
    // 完整的動力輪廓軌跡
    val recordedTrajectoryPoints: List<com.veltador.core.algorithm.kinematics.FusedKinematicPoint> = emptyList()
)
