/*
 * Bundles one step-ingest result: newly accepted steps, the session's running accepted total,
 * fused kinematics and a metabolic snapshot.
 */
package com.veltador.core.api

import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization requires both nested types to be serializable too.
 */
@Serializable
data class StepIngestOutcome(
    val acceptedStepsDelta: Int,
    val totalAcceptedSessionSteps: Int,
    val kinematics: FusedKinematicPoint,
    val metabolicSnapshot: MetabolicLedgerSnapshot,
)
