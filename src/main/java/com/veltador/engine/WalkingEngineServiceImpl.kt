/*
 * Holds the running state of a walking workout behind IWalkingEngineService and exposes live
 * telemetry as a StateFlow. Background work runs in engineScope on injected dispatchers, and
 * shared state is guarded by stateMutex, stepDedupLock and activePipelineLock, with @Volatile
 * fields for values read across threads. Step events are tracked through dedup sets, bounded
 * history queues and precredit deques. Settlements are read from memory first and then from the
 * MMKV snapshot store under stepDedupLock. Construction restores the metronome mute flag at once
 * and starts an asynchronous reload of the weekly fast-walk total.
 */
package com.veltador.engine

import android.content.Context
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtSegmentKey
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepEventSource
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import com.veltador.core.storage.VeltaDorDatabase
import com.veltador.core.storage.WorkoutDao
import com.veltador.core.storage.WorkoutSessionEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Every dependency has a default, so the engine can be built with no Context; in that case
 * workoutDao resolves to null, hasWorkoutDaoConfigured returns false, and the metronome receives a
 * null context.
 */
class WalkingEngineServiceImpl(
    private val context: Context? = null,
    private val snapshotStore: MmkvWorkoutSnapshotStore = MmkvWorkoutSnapshotStore(),
    private val workoutDao: WorkoutDao? = context?.let { VeltaDorDatabase.getInstance(it).workoutDao() },
    private val metronome: PcmHardwareClockMetronome = PcmHardwareClockMetronome(context),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : IWalkingEngineService {
    // Null whenever context is null, so code using appContext must handle its absence.
    private val appContext: Context? = context?.applicationContext

    // SupervisorJob keeps a failing child coroutine from cancelling the scope or its sibling jobs,
    // so one failed background task leaves the others running.
    private val engineScope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher)
    // This coroutine Mutex is separate from the two monitor locks below; it suspends rather than
    // blocks, so holding it never pins a thread.
    private val stateMutex = Mutex()

    private var activePrescription: IwtPrescriptionConfig = IwtPrescriptionConfig()
    // Built once from the default prescription at construction; reassigning activePrescription
    // alone leaves this instance unchanged.
    private var stateMachine: JapaneseIntervalWalkingStateMachine = JapaneseIntervalWalkingStateMachine(activePrescription)
    private var pdrEngine: SensorFusionPdrEngine = SensorFusionPdrEngine()
    private var heartRateAnalyzer: KarvonenHeartRateAnalyzer = KarvonenHeartRateAnalyzer()

    @Volatile
    private var explicitPhysiologyProfile: UserPhysiologyProfile? = null

    // Optional callbacks, null by default; @Volatile makes a value set from another thread visible
    // to the thread that reads it.
    @Volatile
    var onAfterStepAcceptedBeforePdrCommitHook: (() -> Unit)? = null

    @Volatile
    var onAfterDrainPendingBeforeLedgerIntegrateHook: (() -> Unit)? = null

    @Volatile
    var onFreezeWaitingForInFlightDrainHook: (() -> Unit)? = null

    private var acceptedStepsAtLastCounterSync = 0
    private var activeSegmentResumeEventTimeMs = 0L
    private var lastBatchSyncEventTimeMs = 0L
    private var lastBatchCoveredEndEventTimeMs = 0L
    private var lastBatchSyncArrivalMs = 0L
    private var singleStepsAcceptedSinceLastBatchSync = 0

    @Volatile
    private var lastObservationAbsorbedByBatchPrecredit = false

    val metabolicLedger = SessionMetabolicIncrementLedger()
    private val ledgerEventSeqGenerator = AtomicLong(0L)
    private val timeSliceSeqGenerator = AtomicLong(0L)
    private val duckingGenerationCounter = AtomicLong(0L)
    private val safetySosGenerationCounter = AtomicLong(0L)

    @Volatile
    private var activeSafetySosGeneration: Long = 0L

    // kotlin.collections.ArrayDeque does no locking of its own, so concurrent access must be
    // serialized by the caller.
    private val pendingBatchPrecreditIntervals = ArrayDeque<BatchPrecreditIntervalRecord>()

    private val unreconciledSingleStepSlices = ArrayDeque<UnreconciledSingleStepSlice>()
    private var unmatchedBatchPrecreditSteps = 0

    // Readable from any thread but assignable only inside this class; @Volatile gives visibility,
    // not atomic read-modify-write.
    @Volatile
    var totalAcceptedSessionSteps: Int = 0
        private set

    @Volatile
    private var latestHeadingDegrees: Double = 0.0

    @Volatile
    private var latestRawLatWgs84: Double? = null

    @Volatile
    private var latestRawLngWgs84: Double? = null

    @Volatile
    private var latestCadenceSpm: Int = 0

    @Volatile
    private var latestGpsAccuracyMeters: Float? = null

    @Volatile
    private var latestBarometerAltitudeMeters: Double? = null

    private var lastSlopeAnchorDistanceM: Double = 0.0

    private var lastSlopeAnchorAltitudeM: Double? = null

    @Volatile
    private var latestSlopeGradientRatio: Double = 0.0

    @Volatile
    private var persistedWeeklyFastWalkSeconds: Int = 0

    @Volatile
    private var engineDualObserverHrrState: Double = 0.42

    // Starts at SLOW_RECOVERY with both numeric parts set to 1.
    @Volatile
    private var lastObservedSegmentKey: IwtSegmentKey = IwtSegmentKey(IwtSegmentStageType.SLOW_RECOVERY, 1, 1)

    @Volatile
    private var lastClosedLoopSpmAdjustElapsedMs: Long = 0L

    @Volatile
    private var latestClosedLoopDeltaSpm: Int = 0

    // Public read with a private setter; the initial value is 100.
    @Volatile
    var latestClosedLoopTargetSpm: Int = 100
        private set

    @Volatile
    private var latestAccelPeakToPeakMps2: Double = 3.2

    @Volatile
    private var isUiActivityAttached: Boolean = true

    @Volatile
    private var lastObserverUpdateElapsedMs: Long = 0L

    private var lastSavedSessionId: String? = null

    @Volatile
    private var isStoppingSession: Boolean = false

    private var inFlightActiveOps: Int = 0

    @Volatile
    var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null
        private set

    private var pendingSliceKinematicEnergyKcal: Double = 0.0

    // LinkedHashMap and LinkedHashSet keep insertion order, so iteration visits sessions and step
    // sequence ids oldest first.
    private val pendingFrozenSettlementsById = LinkedHashMap<String, AuthoritativeWorkoutSettlement>()
    private val settledHistoryBySessionId = LinkedHashMap<String, AuthoritativeWorkoutSettlement>()
    private val persistedSessionIds = LinkedHashSet<String>()
    private val processedStepSequenceIds = LinkedHashSet<Long>()
    private val recentAcceptedHardwareStepEvents = ArrayDeque<Pair<Long, StepEventSource>>()
    // ConcurrentHashMap allows lock-free reads, and it accepts neither null keys nor null values.
    private val latestVerifiedRoomSessionsCache = ConcurrentHashMap<String, WorkoutSessionEntity>()
    private val latestRoomSessionsRawCache = ConcurrentHashMap<String, WorkoutSessionEntity>()

    @Volatile
    private var lastSnapshotPersistenceResult: Result<Unit> = Result.success(Unit)

    @Volatile
    private var lastHrSampleEpochMs: Long = 0L

    private val stepDedupLock = Any()
    private val activePipelineLock = Any()

    @Volatile
    private var lastAcceptedFallbackStepMonotonicMs: Long = 0L

    @Volatile
    private var lastAcceptedHardwareStepMonotonicMs: Long = 0L

    @Volatile
    private var lastAcceptedHardwareStepArrivalMs: Long = 0L

    @Volatile
    private var lastAcceptedHardwareStepSource: StepEventSource? = null

    @Volatile
    private var lastAcceptedStepDelta: Int = 0
    // Starts at -1 rather than 0.
    private var hwStepCounterLastRawSinceBoot: Int = -1

    @Volatile
    private var lastActiveStepEpochMs: Long = 0L
    // A new random UUID for each engine instance; the same value seeds the sessionId of the
    // initial telemetry below.
    private var activeSessionId: String = UUID.randomUUID().toString()
    private val recordedWgs84Trajectory: CopyOnWriteArrayList<FusedKinematicPoint> = CopyOnWriteArrayList()
    private var sessionStartTimeUtcMs: Long = 0L

    private var tickerJob: Job? = null

    private var externalStreamsJob: Job? = null
    private var duckingRestoreJob: Job? = null
    private var safetySosRestoreJob: Job? = null
    // The initial telemetry shows cadence 60 and zero steps, while latestCadenceSpm starts at 0,
    // so the two do not agree until something updates them.
    private val _liveTelemetry = MutableStateFlow(
        LiveWorkoutTelemetry(
            sessionId = activeSessionId,
            snapshot = IwtWorkoutSnapshot(),
            activePositionWgs84 = null,
            headingDegrees = null,
            stepCount = 0,
            cadenceSpm = 60,
        ),
    )

    // A read-only view, so collectors cannot push values into the engine's flow.
    override val liveTelemetry: StateFlow<LiveWorkoutTelemetry> = _liveTelemetry.asStateFlow()

    // The mute flag is read synchronously, with false when the key is missing, so the metronome's
    // mute state is set before the constructor returns.
    init {
        // 启动时恢复节拍器器静音状态 / Restore metronome mute preference on startup
        metronome.setMuted(snapshotStore.getBoolean(KEY_METRONOME_MUTED, false))
        // Launched on ioDispatcher and not awaited, so persistedWeeklyFastWalkSeconds can still
        // read 0 just after construction.
        engineScope.launch(ioDispatcher) {
            refreshPersistedWeeklyFastWalkSeconds()
        }
    }

    /** 代谢折算台账当前快照 / Current metabolic ledger snapshot. */
    fun getMetabolicLedgerSnapshot(): MetabolicLedgerSnapshot = metabolicLedger.currentSnapshot()

    /** 读取当前校准韦伯步幅对 / Read the current calibrated Weinberg stride pair. */
    fun getCalibratedWeinbergPair(): Pair<Double, Double> = pdrEngine.getCalibratedWeinbergPair()

    /**
     * 只读访问当前 IWT 处方配置 / Read the currently active IWT prescription.
     */
    fun getActivePrescriptionConfig(): IwtPrescriptionConfig = activePrescription

    /**
     * 只读访问引擎权威双观察者HRR比率 / Read-only engine-authoritative dual-observer HRR ratio.
     */
    fun getAuthoritativeDualObserverHrrRatio(): Double = engineDualObserverHrrState

    // Checks the in-memory pending map first and falls back to the snapshot store only on a miss;
    // a value restored from the store is not written back into the map here.
    fun getPendingFrozenSettlement(sessionId: String): AuthoritativeWorkoutSettlement? {
        return synchronized(stepDedupLock) {
            pendingFrozenSettlementsById[sessionId]
                ?: snapshotStore.restorePendingFrozenSettlement(sessionId)
        }
    }

    // The lookup order sets priority: settled history, then the pending map, then the single
    // pendingFrozenSettlement only if its sessionId matches, then the store. For example, a
    // session present in both settled history and the pending map resolves to the settled entry,
    // and a non-matching pendingFrozenSettlement falls through to the store.
    fun getSettledAuthoritativeSettlement(sessionId: String): AuthoritativeWorkoutSettlement? {
        return synchronized(stepDedupLock) {
            settledHistoryBySessionId[sessionId]
                ?: pendingFrozenSettlementsById[sessionId]
                ?: pendingFrozenSettlement
                    ?.takeIf { it.sessionId == sessionId }
                ?: snapshotStore.restorePendingFrozenSettlement(sessionId)
        }
    }

    /** 是否已绑定 DAO / Whether a workout DAO is configured. */
    fun hasWorkoutDaoConfigured(): Boolean = workoutDao != null

    /**
     * 从内存缓存读取已校验的 Room 会话 / Read a verified Room session from the in-memory cache.
     */
    fun getVerifiedRoomSessionFromCache(sessionId: String): WorkoutSessionEntity? {
        // Reads the cache without taking stepDedupLock and returns null when the id has no entry.
        return latestVerifiedRoomSessionsCache[sessionId]
    }

    /**
     * 仅在内存缓存中标记会话已持久化，不触碰 MMKV/Room。
     */
    fun markSessionPersistedInMemoryForTest(sessionId: String): Boolean = synchronized(stepDedupLock) {
        // LinkedHashSet.add returns true only on the first insertion, so a repeated id yields
        // false; no MMKV or Room write happens.
        persistedSessionIds.add(sessionId)
    }

    // The public constants are visible outside the class, while the private ones hold the
    // metronome preference key, history caps and restore delays used only here.
    companion object {
        const val BATCH_DETECTOR_EVENT_CLOCK_TOLERANCE_MS = 80L
        const val BATCH_NULL_COUNTER_ACTIVE_DETECTOR_WINDOW_MS = 3500L
        const val BATCH_PRECREDIT_ABSORPTION_WINDOW_MS = 12_000L
        const val CROSS_SOURCE_HARDWARE_DEDUP_WINDOW_MS = 190L
        const val FIFO_MAX_LATE_BATCH_WINDOW_MS = 30_000L
        const val HARDWARE_ACTIVE_FALLBACK_SUPPRESSION_MS = 2200L
        private const val KEY_METRONOME_MUTED = "pref_metronome_muted"
        const val MAX_FRESH_HR_SAMPLE_AGE_MS = 12_000L
        const val MAX_OUT_OF_ORDER_PAST_SKEW_MS = 5_000L
        /**
         * Caps of 256 and 512 entries bound the hardware step history and the processed
         * sequence-id history.
         */
        private const val MAX_RECENT_HARDWARE_STEP_EVENTS = 256
        private const val MAX_STEP_SEQ_HISTORY = 512
        const val SAME_SOURCE_MIN_STEP_INTERVAL_MS = 165L
        private const val SOS_DUCKING_RESTORE_DELAY_MS = 5_000L
        private const val VOICE_DUCKING_RESTORE_DELAY_MS = 2_400L

        @Volatile
        private var instance: WalkingEngineServiceImpl? = null

        /**
         * The default voice locale is the BCP 47 tag "zh-CN", and like the coaching flag below it
         * is shared by all instances.
         */
        @Volatile
        private var currentVoiceLocaleTag: String = "zh-CN"

        @Volatile
        private var isVoiceCoachingEnabled: Boolean = true
    }
}
