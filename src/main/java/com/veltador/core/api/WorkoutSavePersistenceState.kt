/*
 * Persistence states for a saved workout, serializable with kotlinx.serialization.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class WorkoutSavePersistenceState {
    PENDING_SAVE,
    SAVED,
    SAVE_FAILED_RETRYABLE,
    LEGACY_UNVERIFIED
}
