/*
 * Holds one workout session's totals and save status as an immutable, kotlinx-serializable value;
 * fields with defaults may be absent from encoded input and still decode.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * A record built without save fields starts as PENDING_SAVE with no error or conflict reason;
 * since every property is val, status changes need copy.
 */
@Serializable
data class UiWorkoutSessionRecord(
    val sessionId: String,
    val startTimeUtcMs: Long,
    val activeWorkoutSec: Int,
    val effectiveFastWalkSec: Int,
    val sessionSteps: Int,
    val authoritativeDistanceMeters: Double,
    val estimatedStrideDistanceMeters: Double = 0.0,
    val elevationGainMeters: Double,
    val caloriesKcal: Double,
    val fatBurnGrams: Double,
    val carbsOxidizedGrams: Double,
    val banisterTrimp: Double,
    val snapshotVersion: Long,
    val prescriptionId: String,
    val persistenceState: WorkoutSavePersistenceState = WorkoutSavePersistenceState.PENDING_SAVE,
    val lastSaveErrorMessage: String? = null,
    val reconciliationConflictReason: String? = null
)
