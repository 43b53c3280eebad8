package com.veltador.engine

import androidx.datastore.preferences.core.stringPreferencesKey
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import com.veltador.core.storage.TrajectoryChunkCodec
import com.veltador.core.storage.WorkoutDao
import com.veltador.core.storage.WorkoutSessionEntity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Implements IWalkingEngineService. workoutDao is optional: when it is null, the query methods
 * answer from the in-memory caches or from restored settlements instead of the database.
 */
class WalkingEngineServiceImpl(val workoutDao: WorkoutDao? = null) : IWalkingEngineService {

    private val stepDedupWindowSize = 64

    private val minStepIntervalNs = 250_000_000L

    private val calorieConst = 1.036.toFloat() * 0.08.toFloat()
    private val strideLengthMeters = 0.34.toFloat()

    private val mockStepIntervalNs = 420_000_000L

    private fun generateRandomSessionId(): String {
        return java.util.UUID.randomUUID().toString()
    }
    private val pendingSliceStartTimestampNs = AtomicReference(0L)

    private var lastGnssCurveSmoothedX: Double = Double.NaN
    private var lastGnssCurveSmoothedY: Double = Double.NaN

    private var pendingSliceKinematicEnergyKcal: Double = 0.0

    private var unmatchedBatchPrecreditSteps: Int = 0

    private var lastAccelerometerStepTimestampNs: Long = 0L

    private val processedStepTimestampsNs = ArrayDeque<Long>(64)

    /**
     * SupervisorJob keeps a failure in one child launched here from cancelling the scope's other
     * children.
     */
    private val dedupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A single lock guards the discrete-step timestamp check, the pending frozen settlement map in
     * getAllPendingFrozenSettlements, and reads of the slice energy and precredit counters.
     */
    private val stepDedupLock = Any()

    private val deadReckoning = WorkoutPedestrianDeadReckoning()

    private val caloriesAccumulator = WorkoutCaloriesAccumulator()
    private var authoritativeSnapshotPersistenceResult: WorkoutSettlementPersistenceResult<Unit>? = null

    val snapshotStore: MmkvWorkoutSnapshotStore = MmkvWorkoutSnapshotStore()
    /**
     * On construction, looks up an active session id left in the snapshot store. If the DAO has no
     * record for it, the whole store is cleared.
     */
    init {
        val orphanSessionId = snapshotStore.getActiveSessionIdSnapshot_razwzv_s()
        if (orphanSessionId != null) {
            // The lookup runs on its own IO coroutine scope, so the constructor returns before it
            // finishes.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val session = workoutDao?.getSessionById(orphanSessionId)
                    // With no DAO the ?. call also yields null, so any recorded active session id
                    // then leads to clearing the store.
                    if (session == null) {
                        snapshotStore.clear()
                        android.util.Log.w("WalkingEngineServiceImpl", "Cleared orphaned active session snapshot because DB record is missing.")
                    }
                } catch (e: Exception) {
                    // A failed lookup is only logged, and the snapshot is kept as it was.
                    android.util.Log.e("WalkingEngineServiceImpl", "Failed to check session existence on startup", e)
                }
            }
        }
    }
    /**
     * Filled at construction from the snapshot store and keyed by session id. If two restored
     * settlements share an id, associateBy keeps the later one.
     */
    private val pendingFrozenSettlementsById =
        linkedMapOf<String, AuthoritativeWorkoutSettlement>().apply {
            putAll(snapshotStore.restoreAllPendingFrozenSettlements().associateBy { it.sessionId })
        }
    /**
     * Together with latestSettledEntityRef this is reset by invalidateSettledHistoryCache.
     * latestSettledEntityRef backs settledWorkoutData.
     */
    private val settledHistoryCache = ConcurrentHashMap<String, WorkoutSessionEntity>()
    private val latestSettledEntityRef = java.util.concurrent.atomic.AtomicReference<WorkoutSessionEntity?>(null)
    /**
     * Seeded only with restored settlements already flagged as persisted to the database.
     * getPersistedTrajectoryPointsForSession falls back to their recorded points.
     */
    private val settledHistoryBySessionId =
        linkedMapOf<String, AuthoritativeWorkoutSettlement>().apply {
            for (pendingSettlement in pendingFrozenSettlementsById.values) {
                if (pendingSettlement.isPersistedToDatabase) {
                    put(pendingSettlement.sessionId, pendingSettlement)
                }
            }
        }

    @Volatile private var persistedHistoryHydrated: Boolean = false
    /**
     * The raw cache holds every entity read from Room. The verified cache holds only those passing
     * isValidAuthoritativeRoomEntity. Every method here that adds to the verified cache also adds
     * to the raw cache.
     */
    private val latestVerifiedRoomSessionsCache = ConcurrentHashMap<String, WorkoutSessionEntity>()
    private val latestRoomSessionsRawCache = ConcurrentHashMap<String, WorkoutSessionEntity>()

    /**
     * Resets three things together, so settledWorkoutData returns null until set again and the
     * history counts as not hydrated.
     */
    private fun invalidateSettledHistoryCache() {
        settledHistoryCache.clear()
        latestSettledEntityRef.set(null)
        persistedHistoryHydrated = false
    }

    private fun lastEmittedAbsoluteSteps(): Int {
        return caloriesAccumulator.lastEmittedSteps()
    }

    /**
     * A step is forwarded only if its device timestamp is positive, strictly later than the last
     * accepted one, and accept() returns true. Example: with the last accepted timestamp at 1000,
     * an event at 1000 is refused without calling accept. An event at 1200 calls accept and, if it
     * returns true, 1200 becomes the new last timestamp.
     */
    private fun shouldForwardDiscreteStep(
        deviceTimestampNs: Long?,
        action: String,
        accept: () -> Boolean,
    ): Boolean {
        // Null or non-positive timestamps are logged as errors and never reach accept.
        if (deviceTimestampNs == null || deviceTimestampNs <= 0L) {
            AppLogger.error(
                WALKING_ENGINE_TAG,
                "$engineDiagnosticsTag discrete ingress rejected action=$action",
                IllegalArgumentException("invalid device timestamp"),
            )
            return false
        }
        // The comparison, accept() and the update all run under one lock. This stops two
        // concurrent events from both passing the check against the same old timestamp. accept
        // therefore executes while the lock is held.
        val accepted = synchronized(stepDedupLock) {
            if (deviceTimestampNs <= lastAccelerometerStepTimestampNs) {
                return@synchronized false
            }
            if (accept()) {
                // The timestamp advances only when accept succeeds, so an event that accept
                // refuses can arrive again later with the same timestamp and still pass.
                lastAccelerometerStepTimestampNs = deviceTimestampNs
                true
            } else {
                false
            }
        }
        // Stale timestamps and refusals by accept are both logged at info level as deferred.
        if (!accepted) {
            AppLogger.info(
                WALKING_ENGINE_TAG,
                "$engineDiagnosticsTag discrete ingress deferred action=$action deviceTimestampNs=$deviceTimestampNs",
            )
        }
        return accepted
    }

    /**
     * Volatile so that isStoppingSessionInProgress sees writes made from any thread.
     */
    @Volatile private var isStoppingSession: Boolean = false

    /**
     * Each private mutable flow is exposed read-only through asStateFlow.
     */
    private val _debugStateFlow = MutableStateFlow(WorkoutEngineDebugState())
    override val debugStateFlow: StateFlow<WorkoutEngineDebugState> = _debugStateFlow.asStateFlow()

    private val _accumulatedTrackDataStateFlow = MutableStateFlow(AccumulatedTrackDataState())
    override val accumulatedTrackDataStateFlow: StateFlow<AccumulatedTrackDataState> =
        _accumulatedTrackDataStateFlow.asStateFlow()

    private val _sessionPathsStateFlow = MutableStateFlow<List<SessionPathData>>(emptyList())
    override val sessionPathsStateFlow: StateFlow<List<SessionPathData>> =
        _sessionPathsStateFlow.asStateFlow()

    private val _sessionPostGpsComparisonStateFlow = MutableStateFlow<SessionPostGpsComparisonState?>(null)
    override val sessionPostGpsComparisonStateFlow: StateFlow<SessionPostGpsComparisonState?> =
        _sessionPostGpsComparisonStateFlow.asStateFlow()

    override val settledWorkoutData: WorkoutSessionEntity?
        get() = latestSettledEntityRef.get()

    /**
     * Only this class writes the value; volatile lets other threads read the latest one.
     */
    @Volatile
    var lastSnapshotPersistenceResult: WorkoutSettlementPersistenceResult<Unit>? = null
        private set

    /**
     * Reads one session from the DAO and returns a failed Result instead of throwing. A found
     * entity goes into the raw cache, and into the verified cache only if it validates. A missing
     * row removes the id from both caches. On failure the caches are left untouched.
     */
    suspend fun queryRoomSessionByIdStrict(sessionId: String): Result<WorkoutSessionEntity?> {
        // Without a DAO only the in-memory caches can answer.
        val dao = workoutDao ?: return Result.success(
            latestVerifiedRoomSessionsCache[sessionId] ?: latestRoomSessionsRawCache[sessionId],
        )
        return runCatching {
            dao.getSessionById(sessionId)
        }.onSuccess { entity ->
            if (entity != null) {
                latestRoomSessionsRawCache[entity.sessionId] = entity
                if (WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(entity)) {
                    latestVerifiedRoomSessionsCache[entity.sessionId] = entity
                } else {
                    // Drops an earlier verified copy, so an entity that no longer validates is not
                    // served from the verified cache.
                    latestVerifiedRoomSessionsCache.remove(sessionId)
                }
            } else {
                latestRoomSessionsRawCache.remove(sessionId)
                latestVerifiedRoomSessionsCache.remove(sessionId)
            }
        }
    }

    /**
     * If the DAO call fails, falls back to the verified cache, then the raw cache. A successful
     * null result is returned as null and does not consult the caches.
     */
    suspend fun getPersistedRoomSessionById(sessionId: String): WorkoutSessionEntity? {
        val result = queryRoomSessionByIdStrict(sessionId)
        return result.getOrElse {
            latestVerifiedRoomSessionsCache[sessionId] ?: latestRoomSessionsRawCache[sessionId]
        }
    }

    /**
     * Rebuilds the trajectory by concatenating each stored chunk's unpacked points. It falls back
     * to the points of a persisted settlement in three cases: there is no DAO, the query fails
     * (getOrDefault gives an empty list), or no chunks exist.
     */
    suspend fun getPersistedTrajectoryPointsForSession(
        sessionId: String,
    ): List<FusedKinematicPoint> {
        val dao = workoutDao ?: return settledHistoryBySessionId[sessionId]?.recordedTrajectoryPoints ?: emptyList()
        val chunks = runCatching {
            dao.getTrajectoryChunksForSession(sessionId)
        }.getOrDefault(emptyList())
        if (chunks.isEmpty()) {
            return settledHistoryBySessionId[sessionId]?.recordedTrajectoryPoints ?: emptyList()
        }
        // Points are joined in ascending chunkId order, whatever order the DAO returns the chunks
        // in.
        val orderedChunks = chunks.sortedBy { it.chunkId }
        val reconstructed = ArrayList<FusedKinematicPoint>()
        for (chunkEntity in orderedChunks) {
            reconstructed += TrajectoryChunkCodec.unpackChunkToPoints(chunkEntity)
        }
        return reconstructed
    }

    /**
     * Takes the first emission of the DAO flow as a one-off snapshot. On success it replaces both
     * caches with that list, then returns the sessions newest first by startTimeMs. A missing
     * emission counts as an empty list and empties both caches. A failure leaves the caches as
     * they were.
     */
    suspend fun queryAllRoomSessionsStrict(): Result<List<WorkoutSessionEntity>> {
        // Without a DAO the raw cache is preferred, the verified cache is the fallback.
        val dao = workoutDao ?: return Result.success(
            latestRoomSessionsRawCache.values
                .ifEmpty { latestVerifiedRoomSessionsCache.values }
                .sortedByDescending { it.startTimeMs },
        )
        return runCatching {
            dao.observeAllSessions().firstOrNull() ?: emptyList()
        }.map { sessions ->
            latestRoomSessionsRawCache.clear()
            latestVerifiedRoomSessionsCache.clear()
            for (entity in sessions) {
                latestRoomSessionsRawCache[entity.sessionId] = entity
                if (WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(entity)) {
                    latestVerifiedRoomSessionsCache[entity.sessionId] = entity
                }
            }
            sessions.sortedByDescending { it.startTimeMs }
        }
    }

    /**
     * If the strict query fails, falls back to getCachedPersistedRoomSessions.
     */
    suspend fun syncAndGetAllPersistedRoomSessions(): List<WorkoutSessionEntity> {
        return queryAllRoomSessionsStrict()
            .getOrElse {
                getCachedPersistedRoomSessions()
            }
    }

    /**
     * Uses the raw cache whenever it is non-empty. The verified cache is used only when the raw
     * cache is empty.
     */
    fun getCachedPersistedRoomSessions(): List<WorkoutSessionEntity> {
        val chosenCache = if (latestRoomSessionsRawCache.isNotEmpty()) {
            latestRoomSessionsRawCache
        } else {
            latestVerifiedRoomSessionsCache
        }
        return chosenCache.values.sortedByDescending { it.startTimeMs }
    }

    fun getCachedVerifiedRoomSessionsOnly(): List<WorkoutSessionEntity> {
        return latestVerifiedRoomSessionsCache.values.sortedByDescending { it.startTimeMs }
    }

    /**
     * Updates the caches without a database read, using the same validity rule as the queries. An
     * invalid entity still enters the raw cache and is removed from the verified one.
     */
    fun registerVerifiedRoomSessionInCache(entity: WorkoutSessionEntity) {
        latestRoomSessionsRawCache[entity.sessionId] = entity
        if (WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(entity)) {
            latestVerifiedRoomSessionsCache[entity.sessionId] = entity
        } else {
            latestVerifiedRoomSessionsCache.remove(entity.sessionId)
        }
    }

    /**
     * Returns settlements not yet flagged as persisted. A stored unpersisted settlement replaces
     * the in-memory entry with the same id. A stored persisted one changes nothing, so an
     * in-memory unpersisted entry for that id is still returned. Stored entries come first, then
     * the remaining in-memory ones.
     */
    fun getAllPendingFrozenSettlements(): List<AuthoritativeWorkoutSettlement> {
        synchronized(stepDedupLock) {
            val unpersisted = LinkedHashMap<String, AuthoritativeWorkoutSettlement>()
            // Resync from persistence
            for (settlement in snapshotStore.restoreAllPendingFrozenSettlements()) {
                if (!settlement.isPersistedToDatabase) {
                    pendingFrozenSettlementsById[settlement.sessionId] = settlement
                    unpersisted[settlement.sessionId] = settlement
                }
            }
            for ((key, value) in pendingFrozenSettlementsById) {
                if (!value.isPersistedToDatabase) {
                    unpersisted[key] = value
                }
            }
            return unpersisted.values.toList()
        }
    }

    val isStoppingSessionInProgress: Boolean
        get() = isStoppingSession

    /**
     * Read under stepDedupLock so the value is consistent with writes made under the same lock.
     */
    fun getPendingSliceKinematicEnergyKcal(): Double {
        synchronized(stepDedupLock) {
            return pendingSliceKinematicEnergyKcal
        }
    }

    fun getUnmatchedBatchPrecreditSteps(): Int {
        synchronized(stepDedupLock) {
            return unmatchedBatchPrecreditSteps
        }
    }

    companion object {
        private const val WALKING_ENGINE_TAG = "WalkingEngine"
        private const val BASE_MORPHOLOGY_STEP_LENGTH_METERS = 0.82f
        private const val MIN_MORPHOLOGY_STEP_LENGTH_METERS = 0.22f
        private const val MAX_MORPHOLOGY_STEP_LENGTH_METERS = 1.35f
        private const val DEFAULT_POST_GPS_GAP_TIMEOUT_MS = 30_000L
        /**
         * The consistency-repaired tag is the strict history tag with a suffix appended.
         */
        private const val STRICT_HISTORY_SOURCE_TAG = "txn_batch_recovery"
        private const val CONSISTENCY_REPAIRED_SOURCE_TAG = "txn_batch_recovery/consistency_repaired"
        /**
         * A Preferences DataStore key holding a string value.
         */
        private val POST_GPS_GAP_STORAGE_KEY = stringPreferencesKey("post_gps_gap_timeout_v1")
    }
}
