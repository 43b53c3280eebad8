/*
 * Implements the walking engine service. Each state-changing operation (stop-and-save, settlement
 * repair, pending-save retries, discard) takes one shared coroutine mutex and runs its internal
 * counterpart under NonCancellable, so these operations run one at a time and finish even if the
 * caller is cancelled. Persistence checks read Room through the optional DAO. Every entity they
 * find goes into a raw cache, but only valid, settlement-matching ones go into the verified cache.
 * Without a DAO, checks use in-memory saved-session records under a plain lock.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.storage.WorkoutDao
import com.veltador.core.storage.WorkoutSessionEntity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WalkingEngineServiceImpl private constructor(
    private val context: Context,
    /** DAO reference; null when no Room database is available. */
    private val workoutDao: WorkoutDao?,
) : IWalkingEngineService {

    /**
     * Kotlin's Mutex is not reentrant, so calling a public wrapper while the lock is already held
     * would suspend forever.
     */
    private val stateMutex = Mutex()
    /**
     * Plain monitor for non-suspending reads of lastSavedSessionId and persistedSessionIds.
     */
    private val stepDedupLock = Any()

    private var lastSavedSessionId: String? = null

    /**
     * Session IDs known to be persisted.
     *
     * Used by [isSessionPersistedInDatabase] as the fallback when no DAO is available.
     * Read within synchronized(stepDedupLock).
     */
    private val persistedSessionIds = LinkedHashSet<String>()

    /**
     * Recently verified authoritative Room sessions keyed by sessionId. Written after a
     * Room lookup whose entity passes authoritative validation.
     */
    private val latestVerifiedRoomSessionsCache = ConcurrentHashMap<String, WorkoutSessionEntity>()

    /**
     * Raw cache of any Room entity observed for a sessionId.
     * Written before authoritative validation, so it does not require authoritative validity.
     */
    private val latestRoomSessionsRawCache = ConcurrentHashMap<String, WorkoutSessionEntity>()

    /**
     * Stops and saves the workout under [stateMutex] and returns the saved session id.
     */
    override suspend fun stopAndSaveWorkout(): Result<String> = stateMutex.withLock {
        // Once the lock is acquired, NonCancellable keeps the save running to completion, so
        // caller cancellation cannot abandon it midway.
        withContext(NonCancellable) { stopAndSaveWorkoutInternal() }
    }

    suspend fun repairOrPersistAuthoritativeSettlement(
        settlement: AuthoritativeWorkoutSettlement,
    ): Result<String> = stateMutex.withLock {
        withContext(NonCancellable) { repairOrPersistSettlementInternal(settlement) }
    }

    override suspend fun retryPendingWorkoutSave(sessionId: String): Result<String> =
        stateMutex.withLock {
            withContext(NonCancellable) { retryPendingWorkoutSaveInternal(sessionId) }
        }

    override suspend fun retryAllPendingWorkoutSaves(): Map<String, Result<String>> =
        stateMutex.withLock {
            withContext(NonCancellable) { retryAllPendingWorkoutSavesInternal() }
        }

    /**
     * Checks whether a specific Room session is confirmed persisted and, when
     * [expectedSnapshotVersion] is positive, stored at that snapshot version.
     * Without a DAO, falls back to the in-memory record of saved sessions.
     */
    suspend fun isSessionPersistedInDatabase(sessionId: String, expectedSnapshotVersion: Long = 0L): Boolean {
        // This fallback ignores expectedSnapshotVersion, so only the presence of the id decides
        // the result.
        val dao = workoutDao ?: return synchronized(stepDedupLock) {
            lastSavedSessionId == sessionId || sessionId in persistedSessionIds
        }
        // A DAO exception is treated like a missing row and yields false instead of propagating.
        val entity = runCatching { dao.getSessionById(sessionId) }.getOrNull()
        if (entity == null) return false
        // The raw cache is filled before validation, so it also keeps entities that are rejected
        // below.
        latestRoomSessionsRawCache[entity.sessionId] = entity
        if (!WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(entity)) {
            latestVerifiedRoomSessionsCache.remove(sessionId)
            return false
        }
        // When no settlement is recorded for this id, the match check is skipped and authoritative
        // validity alone decides.
        val expectedSettlement = getSettledAuthoritativeSettlement(sessionId)
        if (expectedSettlement != null &&
            !WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(entity, expectedSettlement)
        ) {
            latestVerifiedRoomSessionsCache.remove(sessionId)
            return false
        }
        latestVerifiedRoomSessionsCache[entity.sessionId] = entity
        // The version check comes after caching, so a valid entity stays verified even when the
        // version differs. For example, expected 3 with stored 2 returns false, while expected 0
        // accepts any version.
        return !(expectedSnapshotVersion > 0L && entity.snapshotVersion != expectedSnapshotVersion)
    }

    /**
     * Discards the current workout under [stateMutex].
     */
    suspend fun discardWorkout(): Result<Unit> =
        stateMutex.withLock {
            withContext(NonCancellable) { discardWorkoutInternal() }
        }

}
