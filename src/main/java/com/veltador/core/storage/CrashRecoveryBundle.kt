package com.veltador.core.storage

import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.PdrEngineRecoveryState
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import kotlinx.serialization.Serializable

/**
 * Snapshot of an in-progress workout kept for restoring the session after a crash.
 * Fields with defaults are optional when decoding.
 */
@Serializable
data class CrashRecoveryBundle(
    val sessionId: String,
    val startTimeUtcMs: Long,
    val prescription: IwtPrescriptionConfig,
    val latestIwtSnapshot: IwtWorkoutSnapshot,
    val latestKinematicPoint: FusedKinematicPoint?,
    val updatedAtEpochMs: Long,
    val latestMetabolicLedger: MetabolicLedgerSnapshot? = null,
    val schemaVersion: Int = 2,
    val acceptedSessionSteps: Int = 0,
    val pdrRecoveryState: PdrEngineRecoveryState? = null,
    val pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null,
)
