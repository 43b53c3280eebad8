/*
 * Declares the walking-engine contract the app and the settlement adapter use: the live telemetry
 * and debug/track flows, the authoritative energy and step readings, the workout lifecycle
 * (start, pause, resume, stop-and-save, pending-save retries) and the cadence, metronome and
 * prescription controls. WalkingEngineServiceImpl implements it and registers itself with
 * VeltaDorRouter under this type.
 */
package com.veltador.core.api

import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.storage.WorkoutSessionEntity
import com.veltador.engine.AccumulatedTrackDataState
import com.veltador.engine.SessionPathData
import com.veltador.engine.SessionPostGpsComparisonState
import com.veltador.engine.WorkoutEngineDebugState
import kotlinx.coroutines.flow.StateFlow

/** The walking engine as seen by its callers. */
interface IWalkingEngineService {
    /** Live telemetry of the current (or last) session. */
    val liveTelemetry: StateFlow<LiveWorkoutTelemetry>

    /** Engine debug state for diagnostics screens. */
    val debugStateFlow: StateFlow<WorkoutEngineDebugState>

    /** Track data accumulated during the session. */
    val accumulatedTrackDataStateFlow: StateFlow<AccumulatedTrackDataState>

    /** Recorded session paths. */
    val sessionPathsStateFlow: StateFlow<List<SessionPathData>>

    /** Post-session GPS comparison, or null when none is available. */
    val sessionPostGpsComparisonStateFlow: StateFlow<SessionPostGpsComparisonState?>

    /** The latest settled workout entity, or null. */
    val settledWorkoutData: WorkoutSessionEntity?

    /** Snapshot of the single authoritative metabolic ledger. */
    fun getAuthoritativeMetabolicSnapshot(): MetabolicLedgerSnapshot

    /** Steps accepted in the current session. */
    fun getTotalAcceptedSteps(): Int

    /** Starts an interval workout with the given prescription. */
    suspend fun startIntervalWorkout(prescription: IwtPrescriptionConfig)

    /** Pauses the running workout. */
    suspend fun pauseWorkout()

    /** Resumes a paused workout. */
    suspend fun resumeWorkout()

    /** Freezes the session and saves it; the result holds the saved session id. */
    suspend fun stopAndSaveWorkout(): Result<String>

    /** Retries saving one pending frozen settlement. */
    suspend fun retryPendingWorkoutSave(sessionId: String): Result<String>

    /** Retries saving every pending frozen settlement, keyed by session id. */
    suspend fun retryAllPendingWorkoutSaves(): Map<String, Result<String>>

    /** Mutes or unmutes the metronome. */
    fun setMetronomeMuted(muted: Boolean)

    /** Nudges the current phase's target cadence; returns the new target. */
    fun adjustCurrentPhaseSpm(deltaSpm: Int): Int

    /** Swaps the active prescription without restarting the session. */
    fun updatePrescriptionInPlace(prescription: IwtPrescriptionConfig)
}
