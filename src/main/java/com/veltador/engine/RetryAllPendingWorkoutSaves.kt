/*
 * Replays every pending frozen settlement through the same read, compare, commit and persist
 * steps, one settlement at a time. Each settlement gets its own runCatching, so a failure is
 * stored for that sessionId and the loop moves on. Because every pass overwrites
 * lastSnapshotPersistenceResult, it ends up holding the outcome of the last settlement processed.
 */
package com.veltador.engine

internal suspend fun WalkingEngineServiceImpl.retryAllPendingWorkoutSavesInternal(): Map<String, Result<String>> {
    // The linked map keeps the order of getAllPendingFrozenSettlements. A repeated sessionId
    // overwrites its earlier result but keeps its first position.
    val results = linkedMapOf<String, Result<String>>()
    for (settlement in getAllPendingFrozenSettlements()) {
        results[settlement.sessionId] = runCatching {
            val existing = try {
                workoutDao?.getSessionById(settlement.sessionId)
            } catch (e: Throwable) {
                // Keep the frozen settlement in the snapshot store before aborting on a failed Room read.
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                throw IllegalStateException("ROOM_READ_SESSION_FAILED: aborted retryAllPendingWorkoutSaves for sessionId=${settlement.sessionId}: ${e.message}", e)
            }
            if (existing == null || !WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(existing, settlement)) {
                val commitResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                lastSnapshotPersistenceResult = commitResult
                if (commitResult.isFailure) throw commitResult.exceptionOrNull() ?: IllegalStateException("Persistent snapshot store failed while syncing settlement ${settlement.sessionId}")
            } else {
                lastSnapshotPersistenceResult = Result.success(Unit)
            }
            // The snapshot is activated only when the retried settlement belongs to the active
            // session and its telemetry is no longer running.
            val activateSnapshot = activeSessionId == settlement.sessionId && !_liveTelemetry.value.iwtSnapshot.isRunning
            persistSettlementToRoomInternal(settlement, isCurrentActiveSession = activateSnapshot)
        }
    }
    // The map is empty when no settlements are pending.
    return results
}
