/*
 * Finds a frozen settlement for one session in memory, then in the snapshot store, then in the
 * single pending slot or the settled history. It then reads the Room row and either confirms a
 * session that is already stored, or recommits the settlement and hands it to
 * persistSettlementToRoomInternal. The shared maps and persistedSessionIds are guarded by
 * stepDedupLock, while the Room read and the store writes run outside that lock on the IO
 * dispatcher.
 */
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.storage.WorkoutSessionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ─── Retry Pending Workout Save ───────────────────────────────────────────────────────
 * Retries persisting the pending frozen settlement of [sessionId] to Room.
 * If no settlement is pending but Room already holds a valid session, the pending queue
 * entry is cleaned up and the stored session id is returned.
 * Failures are returned as [Result.failure].
 */
internal suspend fun WalkingEngineServiceImpl.retryPendingWorkoutSaveInternal(sessionId: String): Result<String> = withContext(Dispatchers.IO) {
  kotlin.runCatching {
    // The in-memory pending map wins. A settlement restored from the snapshot store is put into
    // both the pending map and the settled history, so later calls find it in memory.
    val settlement: AuthoritativeWorkoutSettlement? = synchronized(stepDedupLock) {
      pendingFrozenSettlementsById[sessionId]
        ?: snapshotStore.restorePendingFrozenSettlement(sessionId)?.also { restored ->
          pendingFrozenSettlementsById[restored.sessionId] = restored
          settledHistoryBySessionId[restored.sessionId] = restored
        }
        ?: (
          pendingFrozenSettlement?.takeIf { it.sessionId == sessionId }
            ?: settledHistoryBySessionId[sessionId]
          )
    }

    // A null workoutDao yields null here, which is handled the same as having no stored row.
    val existingSession: WorkoutSessionEntity? = runCatching {
      workoutDao?.getSessionById(sessionId)
    }.getOrElse { throwable ->
      // Fail closed: without a reliable Room read the retry is aborted,
      // after committing the pending settlement back to the snapshot store.
      if (settlement != null) {
        lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
      }
      throw IllegalStateException(
        "ROOM_READ_SESSION_FAILED: aborted retryPendingWorkoutSave for sessionId=$sessionId: ${throwable.message}",
        throwable
      )
    }

    if (settlement == null) {
      // Both Room caches receive the row before the queue cleanup, so they stay filled even if the
      // removal below fails.
      if (existingSession != null && WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(existingSession)) {
        latestRoomSessionsRawCache[existingSession.sessionId] = existingSession
        latestVerifiedRoomSessionsCache[existingSession.sessionId] = existingSession
        val removeResult = snapshotStore.removePendingFrozenSettlement(sessionId)
        if (removeResult.isFailure) {
          throw removeResult.exceptionOrNull()
            ?: IllegalStateException("Failed to clean up pending queue for already-persisted session $sessionId")
        }
        // The id is marked persisted and the map entry dropped only after the store removal
        // succeeded.
        synchronized(stepDedupLock) {
          persistedSessionIds.add(sessionId)
          pendingFrozenSettlementsById.remove(sessionId)
        }
        return@runCatching existingSession.sessionId
      }

      throw IllegalStateException("No valid pending frozen settlement found for sessionId=$sessionId")
    }

    // When a Room row already matches the settlement, the snapshot commit is skipped, but the Room
    // persist below still runs.
    if (existingSession != null && WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(existingSession, settlement)) {
      lastSnapshotPersistenceResult = Result.success(Unit)
    } else {
      val persistResult = snapshotStore.commitPendingFrozenSettlement(settlement)
      lastSnapshotPersistenceResult = persistResult
      if (persistResult.isFailure) {
        throw persistResult.exceptionOrNull()
          ?: IllegalStateException("Persistent snapshot store failed while syncing settlement $sessionId")
      }
    }

    // The live session is cleared only when this is the active session and its IWT snapshot is no
    // longer running. A retry for another session leaves live telemetry in place.
    val shouldClearLiveSession =
      activeSessionId == sessionId && !_liveTelemetry.value.iwtSnapshot.isRunning

    persistSettlementToRoomInternal(settlement, shouldClearLiveSession)
  }
}
