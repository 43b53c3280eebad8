/*
 * Reconciles one frozen workout settlement with Room and returns the outcome as a Result instead
 * of throwing. It reads the stored session and commits the settlement to the snapshot store unless
 * Room already holds a matching entity. It then records that outcome in
 * lastSnapshotPersistenceResult and writes the settlement to Room.
 */
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement

internal suspend fun WalkingEngineServiceImpl.repairOrPersistSettlementInternal(
    settlement: AuthoritativeWorkoutSettlement
): Result<String> {
    return runCatching {
        val existing = try {
            workoutDao?.getSessionById(settlement.sessionId)
        } catch (e: Throwable) {
            // Keep the frozen settlement in the snapshot store before aborting on a failed Room read.
            lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
            throw IllegalStateException("ROOM_READ_SESSION_FAILED: aborted repairOrPersist for sessionId=${settlement.sessionId}: ${e.message}", e)
        }
        // A missing row and a mismatching row are treated alike: both need the snapshot copy kept
        // before the Room write.
        if (existing == null || !WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(existing, settlement)) {
            val commitResult = snapshotStore.commitPendingFrozenSettlement(settlement)
            lastSnapshotPersistenceResult = commitResult
            // A failed snapshot commit stops here, so Room is never written without the snapshot
            // store holding the settlement.
            if (commitResult.isFailure) throw commitResult.exceptionOrNull() ?: IllegalStateException("Persistent snapshot store failed while syncing settlement ${settlement.sessionId}")
        } else {
            lastSnapshotPersistenceResult = Result.success(Unit)
        }
        // The snapshot is activated only for the current session and only once its live telemetry
        // has stopped running.
        val activateSnapshot = activeSessionId == settlement.sessionId && !_liveTelemetry.value.iwtSnapshot.isRunning
        persistSettlementToRoomInternal(settlement, isCurrentActiveSession = activateSnapshot)
    }
}
