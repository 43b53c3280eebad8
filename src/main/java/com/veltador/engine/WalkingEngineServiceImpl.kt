/*
 * Holds the running state of a walking workout behind IWalkingEngineService and exposes live
 * telemetry as a StateFlow. Background work runs in engineScope on injected dispatchers, and
 * shared state is guarded by stateMutex, stepDedupLock and activePipelineLock, with @Volatile
 * fields for values read across threads. Step events are tracked through dedup sets, bounded
 * history queues and precredit deques. Settlements are read from memory first and then from the
 * MMKV snapshot store under stepDedupLock. Construction restores the metronome mute flag at once
 * and starts an asynchronous reload of the weekly fast-walk total.
 */
/*
 * Keeps the authoritative per-session metabolic energy ledger and the step-acceptance bookkeeping
 * behind a walking workout engine. Almost all mutable bookkeeping is guarded by stepDedupLock,
 * which also serves as the monitor for waiting on in-flight operations. Energy reaches
 * metabolicLedger in two ways: as direct bookings, or by draining pending single-step slice
 * energy. Each booking then republishes a copy of _liveTelemetry that carries the new snapshot
 * along with the current step and closed-loop values. Once isStoppingSession is set, the booking
 * methods stop writing and return the frozen settlement's ledger instead. Single-step slices and
 * batch precredit intervals are matched through tolerance windows and expire after 30s.
 */
/*
 * Implements the walking engine service's session shutdown, turning the live workout state into
 * one authoritative settlement per session. Settlement first reuses a pending settlement held in
 * memory, then one restored from the snapshot store, and only then freezes the live pipeline.
 * Freezing drains pending kinematic energy into the metabolic ledger and builds the settlement
 * from live telemetry, falling back to the PDR engine where telemetry is missing. It then caches,
 * persists and publishes the result. Step deduplication and settlement share stepDedupLock, so
 * step deltas and freezing never interleave.
 */
/*
 * Merges step observations from hardware step detectors, an accelerometer fallback, batched
 * step-counter syncs and a test simulator into one session step total that does not count the same
 * step twice. resolveDeduplicatedStepDeltaLocked handles every observation. It first runs shared
 * rejection gates, then branches on the source and returns how many new steps it accepted. Batch
 * syncs count the steps in an event-time interval, minus single steps already counted inside it,
 * and queue what they added as pre-credit. Later detector events that fall inside such an interval
 * use up that pre-credit instead of adding to the total. The two ArrayDeque queues carry this
 * matching in both directions, and the private helpers prune them and use them up oldest first.
 */
/*
 * Runs an interval-walking workout session: it starts, pauses and resumes the session while
 * coordinating a phase state machine, a sensor-fusion dead-reckoning engine, a heart-rate
 * analyzer, a metabolic ledger and a metronome. Lifecycle calls are serialized through a coroutine
 * mutex. Step-deduplication and batch-reconciliation fields are changed only inside blocks
 * synchronized on stepDedupLock. Starting rebuilds every engine and publishes a first telemetry
 * snapshot before background work begins. Pause and resume edit the current snapshot and persist
 * it for crash recovery. The lateinit collaborators must be assigned before any lifecycle call.
 */
/*
 * Commits a frozen workout settlement to Room and then brings every other store into line with it:
 * the snapshot store, the in-memory caches and history, the live telemetry flow and the badge
 * service. The path runs in a fixed order. A settlement that has anomalies, or a snapshot store
 * that has already failed, stops the save before any write. Room is then read, written and read
 * back for checking. Only after that are the caches filled, the pending snapshot removed and the
 * session marked persisted under stepDedupLock. A session saved for the first time also refreshes
 * the weekly totals, evaluates badges and may stop the foreground service.
 */
/*
 * Implements the walking engine service. Each state-changing operation (stop-and-save, settlement
 * repair, pending-save retries, discard) takes one shared coroutine mutex and runs its internal
 * counterpart under NonCancellable, so these operations run one at a time and finish even if the
 * caller is cancelled. Persistence checks read Room through the optional DAO. Every entity they
 * find goes into a raw cache, but only valid, settlement-matching ones go into the verified cache.
 * Without a DAO, checks use in-memory saved-session records under a plain lock.
 */
/*
 * Keeps one mutable interval-walking prescription and the state machine, PCM metronome, snapshot
 * store and live telemetry flow built from it, all in step. Cadence nudges and prescription swaps
 * each update the prescription, sync the state machine, retune the metronome only while a session
 * runs unpaused and not stopping, then republish a copied telemetry snapshot. Voice-coaching
 * changes cancel pending ducking work and restore metronome volume unless a safety hold is active.
 * A private estimator turns cadence, stride and slope into an instant heart-rate-reserve ratio and
 * advances a stored dual-observer state.
 */
/*
 * Turns raw sensor frames and heart-rate samples from a walking workout into fused kinematic
 * points, slope gradients, accumulated calorie energy and a live telemetry state published through
 * a MutableStateFlow. Each frame first takes stepDedupLock to read the session state and run step
 * deduplication. That step picks one of three paths: a stopped or non-running session returns a
 * frozen or current result, a paused session refreshes sensor values without crediting steps, and
 * an active session credits the accepted steps. On the active path the frame is counted as in
 * flight and released in a finally block, and fusion runs under activePipelineLock. Heart-rate
 * samples pass through the Karvonen analyzer and can raise a life-safety audio cue.
 */
/*
 * Restores a walking session after a process restart and writes a recovery snapshot on demand.
 * restoreFromCrashIfPresent runs under stateMutex and tries two paths in order. The first is a
 * finalized settlement not yet written to the database: it puts the engine into a stopping state
 * and reloads the ledger, trajectory and telemetry from that settlement. Otherwise it uses a
 * running crash-recovery bundle to rebuild the state machine, PDR engine, ledger and step
 * counters, then restarts the metronome and loops when a context is set. Step counters are reset
 * inside synchronized(stepDedupLock), and a restore never moves the sequence generators backwards.
 */
/*
 * Drives a live interval-walking workout by running one authoritative engine tick per second on a
 * background coroutine. Each tick does the following in order: zero stale cadence, fuse the latest
 * sensor values into a kinematic point, judge whether the heart-rate reading is usable, and
 * advance the interval state machine. Without usable heart rate, it may also retune the phase's
 * target cadence. It then integrates metabolic energy, drives metronome and audio cues, and
 * publishes telemetry. Sensor fields are written from elsewhere and read as volatile snapshots.
 * Two locks separate the run-state gate and energy draining from the fusion, ledger and output
 * pipeline.
 */
/*
 * Runs the audio, telemetry and crash-recovery side of a walking session. Audio dispatch decides
 * between an SOS mute, voice-cue ducking and the plain metronome. Two generation counters make
 * sure that delayed restore coroutines on engineScope act only if no newer dispatch has replaced
 * them. Session counters, the heart-rate analyzer and the metabolic ledger are shared state, read
 * by both the live telemetry flow and the crash-recovery bundle. The physiology profile is taken
 * from an explicit override first, then the routed user service, then defaults.
 */
/*
 * Provides one shared IWalkingEngineService for the whole process, backed by a persistent MMKV
 * snapshot store. The instance is created lazily under a lock and registers itself with
 * VeltaDorRouter. The companion also holds voice settings visible to all threads, plus a helper
 * that puts sensor timestamps on the elapsed-realtime millisecond clock.
 */
package com.veltador.engine

import android.content.Context
import android.os.SystemClock
import androidx.datastore.preferences.core.stringPreferencesKey
import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtSegmentKey
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.api.ISocialStoreService
import com.veltador.core.api.IUserService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepEventSource
import com.veltador.core.api.StepIngestOutcome
import com.veltador.core.api.StepObservation
import com.veltador.core.api.StructuredVideoPrescription
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.CrashRecoveryBundle
import com.veltador.core.storage.MmkvWorkoutSnapshotStore
import com.veltador.core.storage.TrajectoryChunkCodec
import com.veltador.core.storage.TrajectoryChunkEntity
import com.veltador.core.storage.VeltaDorDatabase
import com.veltador.core.storage.WorkoutDao
import com.veltador.core.storage.WorkoutSessionEntity
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.Result
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implements IWalkingEngineService. workoutDao is optional: when it is null, the query methods
 * answer from the in-memory caches or from restored settlements instead of the database.
 */
/**
 * Only exposes the injected telemetry flow; nothing in this class reads or writes it.
 */
/**
 * 行走引擎服务实现：管理间歇步行训练处方、硬件时钟节拍器、语音教练状态与实时运动遥测。
 */
/**
 * Holds every mutable piece of session state. The ticker coroutine reads it on a
 * Default-dispatcher thread while other callers write sensor fields, which is why most of the
 * fields are volatile.
 */
/**
 * engineScope uses SupervisorJob, so one failed child coroutine does not cancel the restore jobs
 * or stream collectors launched beside it.
 */
/**
 * 健走引擎服务实现，实现 IWalkingEngineService 接口
 */
/**
 * Every dependency has a default, so the engine can be built with no Context; in that case
 * workoutDao resolves to null, hasWorkoutDaoConfigured returns false, and the metronome receives a
 * null context.
 */
class WalkingEngineServiceImpl(
    private val context: Context? = null,
    internal val snapshotStore: MmkvWorkoutSnapshotStore = MmkvWorkoutSnapshotStore(),
    /**
     * When this is null, every Room step is skipped and the newly built entity goes into both
     * caches without a readback.
     */
    /** DAO reference; null when no Room database is available. */
    internal val workoutDao: WorkoutDao? = context?.let { VeltaDorDatabase.getInstance(it).workoutDao() },
    /**
     * Must be assigned before startIntervalWorkout, pauseWorkout or resumeWorkout, because all
     * three call it unconditionally.
     */
    internal val metronome: PcmHardwareClockMetronome = PcmHardwareClockMetronome(context),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : IWalkingEngineService {

    // Null whenever context is null, so code using appContext must handle its absence.
    /**
     * When null, no foreground service is started, but the rest of the session setup still runs.
     */
    internal val appContext: Context? = context?.applicationContext

    // SupervisorJob keeps a failing child coroutine from cancelling the scope or its sibling jobs,
    // so one failed background task leaves the others running.
    /**
     * Ticks launched here run off the caller's thread, so each field a tick reads can be rewritten
     * between two reads within the same tick.
     */
    private val engineScope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher)
    // This coroutine Mutex is separate from the two monitor locks below; it suspends rather than
    // blocks, so holding it never pins a thread.
    // Thread safety concurrency coordination guards
    /**
     * Kotlin's Mutex is not reentrant, so calling a public wrapper while the lock is already held
     * would suspend forever.
     */
    private val stateMutex = Mutex()

    /**
     * Replaced on every start with a freshly built instance, so nothing from the previous session
     * carries over.
     */
    /**
     * Supplies baselineStrideMeters whenever no live kinematics exist yet to give a dynamic
     * stride.
     */
    internal var activePrescription: IwtPrescriptionConfig = IwtPrescriptionConfig()
    // Built once from the default prescription at construction; reassigning activePrescription
    // alone leaves this instance unchanged.
    internal var stateMachine: JapaneseIntervalWalkingStateMachine = JapaneseIntervalWalkingStateMachine(activePrescription)
    internal var pdrEngine: SensorFusionPdrEngine = SensorFusionPdrEngine()
    private var heartRateAnalyzer: KarvonenHeartRateAnalyzer = KarvonenHeartRateAnalyzer()

    /**
     * When set, this profile is used for verification sessions instead of one resolved at start.
     */
    @Volatile
    private var explicitPhysiologyProfile: UserPhysiologyProfile? = null

    // Optional callbacks, null by default; @Volatile makes a value set from another thread visible
    // to the thread that reads it.
    /**
     * Runs outside both locks, after deduplication has accepted steps and before fusion records
     * them.
     */
    @Volatile
    var onAfterStepAcceptedBeforePdrCommitHook: (() -> Unit)? = null

    /** 在取出待积分动能之后、写入代谢账本之前调用的钩子 */
    @Volatile
    var onAfterDrainPendingBeforeLedgerIntegrateHook: (() -> Unit)? = null

    /**
     * Invoked once, before blocking, whenever a wait for in-flight operations actually has to
     * block.
     */
    @Volatile
    var onFreezeWaitingForInFlightDrainHook: (() -> Unit)? = null

    /**
     * Snapshot of the total, taken at each batch sync and at each baseline reset.
     */
    /**
     * Step total at the last counter sync. Every restore sets it equal to
     * totalAcceptedSessionSteps, so no step delta is pending right after a restore.
     */
    private var acceptedStepsAtLastCounterSync = 0
    /**
     * Event time at which the active segment began; 0 turns off the segment filter. It is also the
     * interval start when no batch has covered anything yet.
     */
    private var activeSegmentResumeEventTimeMs = 0L
    /** 已到达迟到批次触发时间戳锚点（单位 ms）；0=尚未有批次同步配对 */
    /**
     * Pruning floor for detector events: pending intervals are judged against the later of this
     * and the event's own time.
     */
    private var lastBatchSyncEventTimeMs = 0L
    /**
     * End of the last event-time range a batch has covered; the next batch interval starts here.
     */
    private var lastBatchCoveredEndEventTimeMs = 0L
    /**
     * Kept as a running maximum so an out-of-order sync cannot move it back.
     */
    private var lastBatchSyncArrivalMs = 0L
    /** 自最近一次批次同步后，尚未被批次抵消的单颗步点累计数 */
    /** Steps accepted from sensors that are not yet attributed to a proven TYPE_STEP_COUNTER batch split. */
    private var singleStepsAcceptedSinceLastBatchSync = 0

    /**
     * Becomes true only when a detector event was at least partly absorbed by pre-credit.
     */
    /**
     * Read in the same stepDedupLock hold, right after resolveDeduplicatedStepDeltaLocked, so it
     * is paired with that observation. An absorbed frame counts as step activity even when its
     * accepted delta is zero.
     */
    @Volatile
    private var lastObservationAbsorbedByBatchPrecredit = false

    /**
     * Single authoritative ledger: energy is written to it only through
     * recordStepOrAltitudeEnergyEvent and syncPositiveKinematicFloor.
     */
    val metabolicLedger = SessionMetabolicIncrementLedger()
    /**
     * Source of ledger event ids. bookAuthoritativeEnergyEvent raises it to any larger caller id,
     * so that later generated ids exceed it; e.g. at 5, a caller id of 9 moves it to 9, and the
     * next incrementAndGet yields 10.
     */
    /**
     * Supplies strictly increasing event sequence numbers to the ledger, one per recorded event,
     * including the drain event and the floor sync during a freeze.
     */
    /**
     * Reset to zero at each session start, so sequence numbers restart for every session.
     */
    /**
     * Event and time-slice sequence ids. A restore raises each one to at least the restored
     * ledger's last id, so ids issued afterwards keep increasing.
     */
    internal val ledgerEventSeqGenerator = AtomicLong(0L)
    /**
     * Increments once per ledger integration, so the first tick sequence number sent is 1.
     */
    internal val timeSliceSeqGenerator = AtomicLong(0L)
    /**
     * Bumped on every voice-coaching mode change, together with cancelling duckingRestoreJob.
     */
    /**
     * Each dispatch that should cancel earlier pending restores bumps these counters. A restore
     * coroutine keeps the value it had at launch and compares it after its delay.
     */
    internal val duckingGenerationCounter = AtomicLong(0L)
    internal val safetySosGenerationCounter = AtomicLong(0L)

    /**
     * Zero means no SOS alert is holding metronome volume down, and only then may voice-mode
     * changes restore full volume.
     */
    /**
     * Zero means no SOS mute is active. Any other value is the generation of the SOS dispatch that
     * owns the mute, and both ducking paths check it so they never raise the volume during an SOS.
     */
    @Volatile
    internal var activeSafetySosGeneration: Long = 0L

    // kotlin.collections.ArrayDeque does no locking of its own, so concurrent access must be
    // serialized by the caller.
    /**
     * Batch-credited steps, oldest first, that late detector events may still absorb. Records
     * leave when used up or when pruned from the head.
     */
    /**
     * Pause and resume empty this queue and the single-step queue below, so unmatched pre-credits
     * never cross a pause.
     */
    /**
     * Cleared only on the frozen-settlement path. The bundle path leaves it as it is and resets
     * only the plain counters.
     */
    private val pendingBatchPrecreditIntervals = ArrayDeque<BatchPrecreditIntervalRecord>()

    /**
     * Counted single steps, oldest first, that a later batch covering their event time may absorb
     * so they are not counted again.
     */
    private val unreconciledSingleStepSlices = ArrayDeque<UnreconciledSingleStepSlice>()
    /** 批次预记入中尚未匹配的剩余步数 */
    /**
     * Recomputed as the sum of the queue's remaining pre-credit after every batch and detector
     * pass, never adjusted step by step.
     */
    private var unmatchedBatchPrecreditSteps = 0

    // Readable from any thread but assignable only inside this class; @Volatile gives visibility,
    // not atomic read-modify-write.
    /**
     * Running total of accepted steps. Every accepting branch adds to it, and the cumulative-count
     * batch path subtracts from it to find steps not yet counted.
     */
    /**
     * The step total reported in every outcome and telemetry update.
     */
    @Volatile
    var totalAcceptedSessionSteps: Int = 0
        private set

    /** 陀螺仪/罗盘融合航向角 (度) */
    @Volatile
    private var latestHeadingDegrees: Double = 0.0

    /**
     * The raw GPS fix is read once per tick. A null coordinate is passed through to the fusion
     * engine unchanged.
     */
    @Volatile
    internal var latestRawLatWgs84: Double? = null

    @Volatile
    internal var latestRawLngWgs84: Double? = null

    /**
     * Zeroed on paused frames. On active frames it changes only when steps were accepted or
     * absorbed, or when the frame reports no steps at all.
     */
    @Volatile
    private var latestCadenceSpm: Int = 0

    /** GPS 精度品质（米） */
    @Volatile
    private var latestGpsAccuracyMeters: Float? = null

    /** 末梢传感器原始海拔 (米) */
    @Volatile
    internal var latestBarometerAltitudeMeters: Double? = null

    /**
     * Cumulative fused distance at the slope anchor; it is used only once lastSlopeAnchorAltitudeM
     * is non-null.
     */
    private var lastSlopeAnchorDistanceM: Double = 0.0

    /**
     * Stays null until the first active frame that has a barometer reading; together with
     * lastSlopeAnchorDistanceM it marks where the current gradient segment starts.
     */
    private var lastSlopeAnchorAltitudeM: Double? = null

    /**
     * Rise over run between slope anchors, kept within -0.18..0.25.
     */
    /** 实时斜坡物理比值 */
    @Volatile
    private var latestSlopeGradientRatio: Double = 0.0

    /**
     * Holds the fast-walk seconds already stored since the start of the current week, not counting
     * the live session.
     */
    @Volatile
    private var persistedWeeklyFastWalkSeconds: Int = 0

    /** 双观察者 HRR 状态，在引擎内部维护，0.42 为初始态 */
    /**
     * 引擎侧心率储备强度状态；缺少实时心率时作为强度比的回退值。
     */
    /**
     * Starts from a configured constant. Pause uses it, clamped, when no measured heart-rate
     * reserve ratio is available.
     */
    /**
     * Copied into every telemetry update from both the active and the paused path, after
     * updateEngineDualObserverState has run for that frame.
     */
    @Volatile
    private var engineDualObserverHrrState: Double = 0.42

    // Starts at SLOW_RECOVERY with both numeric parts set to 1.
    /**
     * Starts at the same key that resetEngineTrackingStateLocked restores.
     */
    /** 无心率 BLE 时闭环步频：上次观测分段键与步频调整时刻（elapsedRealtime 毫秒） */
    @Volatile
    private var lastObservedSegmentKey: IwtSegmentKey = IwtSegmentKey(IwtSegmentStageType.SLOW_RECOVERY, 1, 1)

    /**
     * Zero means no closed-loop adjustment has happened yet, which lets the cooldown test pass at
     * once.
     */
    @Volatile
    private var lastClosedLoopSpmAdjustElapsedMs: Long = 0L

    /** 最近一次无心率闭环观测器微调的步频差额 */
    @Volatile
    private var latestClosedLoopDeltaSpm: Int = 0

    // Public read with a private setter; the initial value is 100.
    /**
     * 当前阶段最近一次设定的目标步频 (SPM)。
     */
    /**
     * Published as closedLoopTargetSpm in each telemetry update; this class only reads it.
     */
    /** 最近一次无心率闭环解析出的目标步频 */
    @Volatile
    var latestClosedLoopTargetSpm: Int = 100
        private set

    /**
     * 最近一次测得的加速度峰峰值 (m/s²)。
     */
    /** 加速度计峰峰值 (m/s²) */
    @Volatile
    private var latestAccelPeakToPeakMps2: Double = 3.2

    @Volatile
    private var isUiActivityAttached: Boolean = true

    @Volatile
    private var lastObserverUpdateElapsedMs: Long = 0L

    private var lastSavedSessionId: String? = null

    /**
     * Volatile so that isStoppingSessionInProgress sees writes made from any thread.
     */
    /**
     * Set when a settlement is frozen or restored from disk; it is volatile so other threads see
     * it without taking a lock.
     */
    /**
     * When true, the resolver treats training as inactive and also skips the baseline refresh that
     * inactive batch syncs would otherwise do.
     */
    /**
     * Checked under stepDedupLock to reject frames, and checked again before paused-path telemetry
     * is published.
     */
    /**
     * Checked inside the gate of each tick and by the loop, so raising it blocks any new tick from
     * starting.
     */
    @Volatile
    private var isStoppingSession: Boolean = false

    /**
     * Guarded by stepDedupLock; when the count drops back to zero, any thread blocked in
     * waitForInFlightActiveOperationsLocked is woken.
     */
    // Counts frames that are currently running through the active pipeline.
    /** 进行中的活跃操作计数，在 [stepDedupLock] 内递增 */
    private var inFlightActiveOps: Int = 0

    /**
     * When set for the matching activeSessionId, its settled ledger replaces the live ledger for
     * displayed energy and for stopped-session bookings.
     */
    /**
     * When this settlement's id matches the session just saved, it is swapped for the copy that
     * has isPersisted set to true.
     */
    /**
     * When set, frames outside a running session report its ledger, step total and kinematics
     * instead of live values.
     */
    // Finalized session settlement, used by crash-recovery restore to rebuild final UI totals without re-integrating partial live state.
    @Volatile
    var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null
        private set

    /** 尚未写入 metabolicLedger 的单颗步点累计能量 */
    /**
     * Grows only by positive per-frame calorie deltas from fusion, and is updated under
     * stepDedupLock.
     */
    private var pendingSliceKinematicEnergyKcal: Double = 0.0

    // LinkedHashMap and LinkedHashSet keep insertion order, so iteration visits sessions and step
    // sequence ids oldest first.
    /**
     * Together with lastSavedSessionId, decides isSessionPersisted on a new settlement and whether
     * it enters pendingFrozenSettlementsById.
     */
    /**
     * Together with lastSavedSessionId, this set decides whether a save is a repeat, which skips
     * the weekly refresh and badges.
     */
    /**
     * Session IDs known to be persisted.
     *
     * Used by [isSessionPersistedInDatabase] as the fallback when no DAO is available.
     * Read within synchronized(stepDedupLock).
     */
    // Session ids already persisted to the database; their settlements are not restored as pending.
    internal val persistedSessionIds = LinkedHashSet<String>()
    /**
     * Insertion-ordered set of step sequence ids that have already been handled; it is emptied on
     * reset.
     */
    /** Dedupe by [StepObservation.sequenceId]. */
    private val processedStepSequenceIds = LinkedHashSet<Long>()
    /** Recently accepted hardware detector events as (event time, source). */
    private val recentAcceptedHardwareStepEvents = ArrayDeque<Pair<Long, StepEventSource>>()
    // ConcurrentHashMap allows lock-free reads, and it accepts neither null keys nor null values.
    /**
     * The raw cache holds every entity read from Room. The verified cache holds only those passing
     * isValidAuthoritativeRoomEntity. Every method here that adds to the verified cache also adds
     * to the raw cache.
     */
    /**
     * Only Room rows that passed isValidAuthoritativeRoomEntity or the post-commit match check are
     * stored here.
     */
    /**
     * Recently verified authoritative Room sessions keyed by sessionId. Written after a
     * Room lookup whose entity passes authoritative validation.
     */
    internal val latestVerifiedRoomSessionsCache = ConcurrentHashMap<String, WorkoutSessionEntity>()
    /**
     * This cache takes any Room row read back, including a newer row that made the save throw.
     */
    /**
     * Raw cache of any Room entity observed for a sessionId.
     * Written before authoritative validation, so it does not require authoritative validity.
     */
    internal val latestRoomSessionsRawCache = ConcurrentHashMap<String, WorkoutSessionEntity>()

    /**
     * Only this class writes the value; volatile lets other threads read the latest one.
     */
    /**
     * 最近一次冻结结算落盘的结果。
     */
    @Volatile
    internal var lastSnapshotPersistenceResult: Result<Unit> = Result.success(Unit)

    // Epoch millisecond time of the most recent raw heart-rate hardware sample
    /** 最近一拍心率样本的墙钟时间戳（毫秒），用于 12 秒有效期判定 */
    @Volatile
    internal var lastHrSampleEpochMs: Long = 0L

    /**
     * A single lock guards the discrete-step timestamp check, the pending frozen settlement map in
     * getAllPendingFrozenSettlements, and reads of the slice energy and precredit counters.
     */
    /** 步点幂等去重锁。 */
    /**
     * Always taken before activePipelineLock when both are held, which keeps a single lock order
     * between the two.
     */
    // Lock guarding the step deduplication state below
    /**
     * In this code the lock guards lastSavedSessionId, persistedSessionIds,
     * settledHistoryBySessionId and pendingFrozenSettlementsById.
     */
    /**
     * Plain monitor for non-suspending reads of lastSavedSessionId and persistedSessionIds.
     */
    /**
     * Guards the session-state read, step deduplication, the in-flight counter and
     * pendingSliceKinematicEnergyKcal.
     */
    /**
     * Lock for the step counters and precredit bookkeeping below. Every shown write to them runs
     * inside synchronized(stepDedupLock) while the caller already holds stateMutex.
     */
    /**
     * Guards the running/paused/stopping gate together with the in-flight counter, and the
     * draining of pending kinetic energy.
     */
    internal val stepDedupLock = Any()
    /**
     * Guards pdrEngine fusion, the slope anchors and the active-frame sensor fields; when nested,
     * it is always taken before stepDedupLock.
     */
    /**
     * Serialises access to the fusion engine, and then to ledger integration and every output step
     * of a tick.
     */
    private val activePipelineLock = Any()

    /**
     * Latest accepted fallback event time; used for the 165 ms fallback spacing check.
     */
    @Volatile
    private var lastAcceptedFallbackStepMonotonicMs: Long = 0L

    /**
     * Latest event time of an accepted detector step; 0 means none yet. While it is 0, the
     * old-event gap filter and the fallback suppression based on it are both off.
     */
    /**
     * Serves as the step-time anchor for resume, which copies it into both segment markers.
     */
    @Volatile
    private var lastAcceptedHardwareStepMonotonicMs: Long = 0L

    /**
     * Arrival time that pairs with the last hardware step; only the warm-up check in the
     * plain-delta batch path reads it.
     */
    @Volatile
    private var lastAcceptedHardwareStepArrivalMs: Long = 0L

    /**
     * Written on every accepted detector step; nothing in this class reads it.
     */
    @Volatile
    private var lastAcceptedHardwareStepSource: StepEventSource? = null

    /**
     * Always equals the resolver's last return value, including 0 on every rejection path.
     */
    @Volatile
    private var lastAcceptedStepDelta: Int = 0
    // Starts at -1 rather than 0.
    /**
     * -1 means no raw counter baseline has been recorded; negative raw values are rejected, so -1
     * stays a reliable sentinel.
     */
    /** Last accepted TYPE_STEP_COUNTER absolute value since device boot. */
    private var hwStepCounterLastRawSinceBoot: Int = -1

    /**
     * Wall-clock time of the last active frame whose steps were accepted or absorbed by batch
     * precredit.
     */
    /** 最近一次活跃步的墙钟时刻（毫秒），超过 5.5 秒无步则步频归零 */
    @Volatile
    private var lastActiveStepEpochMs: Long = 0L
    // A new random UUID for each engine instance; the same value seeds the sessionId of the
    // initial telemetry below.
    /**
     * Compared with the settlement's sessionId, so a frozen settlement from another session is
     * ignored for display.
     */
    /**
     * An empty ID still works as a key, so settlement lookups run against it unchanged.
     */
    internal var activeSessionId: String = UUID.randomUUID().toString()
    /**
     * Cleared at every session start. The copy-on-write list lets readers iterate while new points
     * are appended.
     */
    /**
     * Copy-on-write, so readers can iterate without a lock while frames append. A point is added
     * only when steps were accepted or the point has a valid origin.
     */
    /**
     * A CopyOnWriteArrayList, so readers can iterate it while a restore clears it and refills it.
     */
    /** 记录的 WGS-84 轨迹点 */
    internal val recordedWgs84Trajectory: CopyOnWriteArrayList<FusedKinematicPoint> = CopyOnWriteArrayList()
    private var sessionStartTimeUtcMs: Long = 0L

    /**
     * Cancelled and joined before a new session starts, so two tickers never run at once.
     */
    /**
     * Kept so that restarting the loop can cancel the previous one.
     */
    internal var tickerJob: Job? = null

    internal var externalStreamsJob: Job? = null
    internal var duckingRestoreJob: Job? = null
    internal var safetySosRestoreJob: Job? = null
    // The initial telemetry shows cadence 60 and zero steps, while latestCadenceSpm starts at 0,
    // so the two do not agree until something updates them.
    // Telemetry compositions StateFlow
    /**
     * The telemetry value is never changed in place. It is replaced with a copy, so collectors of
     * the flow see each update as a new value.
     */
    /**
     * Every writer reads the current value and stores a copy with some fields replaced, so fields
     * it does not name keep their previous values.
     */
    /**
     * Its iwtSnapshot decides whether a tick runs at all, and its value is what every tick
     * returns.
     */
    /**
     * Each update replaces the whole value, so collectors never see a partly updated telemetry
     * object.
     */
    internal val _liveTelemetry = MutableStateFlow(
        LiveWorkoutTelemetry(
            sessionId = activeSessionId,
            iwtSnapshot = IwtWorkoutSnapshot(),
            latestKinematics = null,
            latestHeartRate = null,
            weeklyEffectiveFastWalkMinutes = 0,
            weeklyGoalMinutes = 60,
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

    private var lastAccelerometerStepTimestampNs: Long = 0L

    private val processedStepTimestampsNs = ArrayDeque<Long>(64)

    /**
     * SupervisorJob keeps a failure in one child launched here from cancelling the scope's other
     * children.
     */
    private val dedupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val deadReckoning = SensorFusionPdrEngine()

    private val caloriesAccumulator = metabolicLedger
    private var authoritativeSnapshotPersistenceResult: Result<Unit>? = null

    /** Prefix of the discrete-ingress log lines: the engine tag and the active session id. */
    private val engineDiagnosticsTag: String get() = "[$WALKING_ENGINE_TAG session=$activeSessionId]"

    /**
     * On construction, looks up an active session id left in the snapshot store. If the DAO
     * already has a record for it, that session was saved, so only its stale live snapshot is
     * dropped; an unsaved one is kept for restoreFromCrashIfPresent, as are pending settlements.
     */
    init {
        val orphanSessionId = snapshotStore.getActiveSessionIdSnapshot()
        if (orphanSessionId != null) {
            // The lookup runs on its own IO coroutine scope, so the constructor returns before it
            // finishes.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val session = workoutDao?.getSessionById(orphanSessionId)
                    // With no DAO the ?. call yields null, so the snapshot is kept.
                    if (session != null) {
                        snapshotStore.clearActiveSessionSnapshot()
                        android.util.Log.w("WalkingEngineServiceImpl", "Cleared stale active session snapshot because the session is already in the DB.")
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
    /**
     * 内存结算幂等缓冲池：尚未确认落盘的冻结结算，按会话 ID 索引。
     */
    /**
     * This map holds settlements that are frozen but not yet stored. An entry is removed only
     * after its Room write has been verified and its snapshot removed.
     */
    // Pending frozen settlements not yet persisted to the database, keyed by session id.
    internal val pendingFrozenSettlementsById =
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
    /**
     * 已结算会话的历史记录，按会话 ID 索引。
     */
    internal val settledHistoryBySessionId =
        linkedMapOf<String, AuthoritativeWorkoutSettlement>().apply {
            for (pendingSettlement in pendingFrozenSettlementsById.values) {
                if (pendingSettlement.isPersistedToDatabase) {
                    put(pendingSettlement.sessionId, pendingSettlement)
                }
            }
        }

    @Volatile private var persistedHistoryHydrated: Boolean = false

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
        return totalAcceptedSessionSteps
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
            android.util.Log.e(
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
            android.util.Log.i(
                WALKING_ENGINE_TAG,
                "$engineDiagnosticsTag discrete ingress deferred action=$action deviceTimestampNs=$deviceTimestampNs",
            )
        }
        return accepted
    }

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
                .sortedByDescending { it.startTimeUtc },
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
            sessions.sortedByDescending { it.startTimeUtc }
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
        return chosenCache.values.sortedByDescending { it.startTimeUtc }
    }

    fun getCachedVerifiedRoomSessionsOnly(): List<WorkoutSessionEntity> {
        return latestVerifiedRoomSessionsCache.values.sortedByDescending { it.startTimeUtc }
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

    /**
     * Returns copies of the records, so callers cannot change remainingPrecreditSteps on the
     * queued intervals.
     */
    fun getPendingBatchPrecreditIntervals(): List<Companion.BatchPrecreditIntervalRecord> =
        synchronized(stepDedupLock) {
            pendingBatchPrecreditIntervals.map { it.copy() }
        }

    /**
     * Example: with a live total of 50.0 and 1.5 kcal of unflushed slice energy, the result is
     * 51.5; a pending value of -0.2 counts as 0, giving 50.0.
     */
    val authoritativeDisplayEnergyKcal: Double get() = synchronized(stepDedupLock) {
        val settled = pendingFrozenSettlement
        if (settled != null && settled.sessionId == activeSessionId) {
            settled.settledLedger.totalEnergyKcal
        } else {
            metabolicLedger.currentSnapshot().totalEnergyKcal + pendingSliceKinematicEnergyKcal.coerceAtLeast(0.0)
        }
    }

    fun setUiActivityAttached(attached: Boolean) {
        isUiActivityAttached = attached
    }

    override fun getAuthoritativeMetabolicSnapshot(): MetabolicLedgerSnapshot = metabolicLedger.currentSnapshot()

    /**
     * Plain volatile read taken without the lock, so it may lag a step acceptance that is still in
     * progress.
     */
    override fun getTotalAcceptedSteps(): Int = totalAcceptedSessionSteps

    /** Reset engine-local tracking under [stepDedupLock]. */
    internal fun resetEngineTrackingStateLocked() {
        lastAcceptedHardwareStepMonotonicMs = 0L
        lastAcceptedHardwareStepArrivalMs = 0L
        lastAcceptedHardwareStepSource = null
        lastAcceptedFallbackStepMonotonicMs = 0L
        totalAcceptedSessionSteps = 0
        lastAcceptedStepDelta = 0
        processedStepSequenceIds.clear()
        recentAcceptedHardwareStepEvents.clear()
        activeSegmentResumeEventTimeMs = 0L
        hwStepCounterLastRawSinceBoot = -1
        acceptedStepsAtLastCounterSync = 0
        singleStepsAcceptedSinceLastBatchSync = 0
        unmatchedBatchPrecreditSteps = 0
        lastBatchSyncEventTimeMs = 0L
        lastBatchSyncArrivalMs = 0L
        lastBatchCoveredEndEventTimeMs = 0L
        pendingBatchPrecreditIntervals.clear()
        unreconciledSingleStepSlices.clear()
        lastObservationAbsorbedByBatchPrecredit = false
        pendingSliceKinematicEnergyKcal = 0.0
        engineDualObserverHrrState = 0.42
        lastObserverUpdateElapsedMs = 0L
        lastClosedLoopSpmAdjustElapsedMs = 0L
        lastObservedSegmentKey = IwtSegmentKey(IwtSegmentStageType.SLOW_RECOVERY, 1, 1)
        latestSlopeGradientRatio = 0.0
        lastSlopeAnchorAltitudeM = null
        lastSlopeAnchorDistanceM = 0.0
        latestClosedLoopDeltaSpm = 0
        isStoppingSession = false
        pendingFrozenSettlement = null
        PcmHardwareClockMetronome.markHapticPulseBlankingWindow(0L)
    }

    /**
     * Skips pruning when the reference time is not positive. Example: a reference of 100000 gives
     * a cutoff of 70000, so an interval ending at 69999 is removed and one ending at 70000 is
     * kept, unless it has no remaining steps.
     */
    private fun pruneExpiredBatchPrecreditIntervalsLocked(referenceEventTimeMs: Long) {
        if (referenceEventTimeMs <= 0L) return
        // 区间终点早于参考时间 30s 以上即视为过期
        val expiryCutoffMs = referenceEventTimeMs - FIFO_MAX_LATE_BATCH_WINDOW_MS
        val iterator = pendingBatchPrecreditIntervals.iterator()
        while (iterator.hasNext()) {
            val interval = iterator.next()
            val hasPendingPrecredit = interval.remainingPrecreditSteps > 0
            if (!hasPendingPrecredit || interval.intervalEndEventMs < expiryCutoffMs) {
                iterator.remove()
            }
        }
        // Recomputed from the surviving intervals, so this total always matches the queue.
        unmatchedBatchPrecreditSteps = pendingBatchPrecreditIntervals.sumOf { it.remainingPrecreditSteps }
    }

    /**
     * 以区间起点前 190ms、终点后 80ms 的宽容度从未匹配切片中找寻并抵消单颗步点，返回抵消的步数
     */
    private fun consumeUnreconciledSingleStepsInBatchIntervalLocked(
        intervalStartMs: Long,
        intervalEndMs: Long,
        maxStepsToConsume: Int = Int.MAX_VALUE
    ): Int {
        // Expiry is measured from the interval's end, so stale slices are dropped whether or not
        // they fall inside the search window.
        val expiryCutoffMs = intervalEndMs - FIFO_MAX_LATE_BATCH_WINDOW_MS
        val OppoEarlyLeewayMs = 190L
        // Clamped at 0 so the early leeway never yields a negative time.
        val searchStartMs = (intervalStartMs - OppoEarlyLeewayMs).coerceAtLeast(0L)
        val searchEndMs = intervalEndMs + PCM_STRIKE_TO_SENSOR_LATENCY_MS
        val iterator = unreconciledSingleStepSlices.iterator()
        var consumedTotal = 0
        while (iterator.hasNext()) {
            val slice = iterator.next()
            if (slice.remainingSteps <= 0 || slice.eventTimeMs < expiryCutoffMs) {
                iterator.remove()
                continue
            }
            // Example: an interval of 10000..10500 searches 9810..10580. With maxStepsToConsume 3
            // and two in-window slices of 2 steps each, the first is fully consumed and removed,
            // and the second keeps 1 step.
            if (slice.eventTimeMs in searchStartMs..searchEndMs && consumedTotal < maxStepsToConsume) {
                val consumed = minOf(slice.remainingSteps, maxStepsToConsume - consumedTotal)
                slice.remainingSteps -= consumed
                consumedTotal += consumed
                if (slice.remainingSteps <= 0) {
                    iterator.remove()
                }
            }
        }
        // Recomputed from the remaining slices, so after each batch this count reflects only the
        // unmatched single steps.
        singleStepsAcceptedSinceLastBatchSync = unreconciledSingleStepSlices.sumOf { it.remainingSteps }
        return consumedTotal
    }

    private fun finishInFlightActiveOp() {
        synchronized(stepDedupLock) {
            // Clamped so an extra finish call cannot drive the count below zero.
            inFlightActiveOps = (inFlightActiveOps - 1).coerceAtLeast(0)
            if (inFlightActiveOps == 0) {
                (stepDedupLock as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Caller must hold stepDedupLock, because wait requires that monitor. wait releases the lock
     * so finishInFlightActiveOp can decrement, and the loop re-checks the count after every
     * wakeup.
     */
    private fun waitForInFlightActiveOperationsLocked() {
        if (inFlightActiveOps > 0) {
            onFreezeWaitingForInFlightDrainHook?.invoke()
        }
        while (inFlightActiveOps > 0) {
            (stepDedupLock as java.lang.Object).wait()
        }
    }

    /**
     * Caller holds stepDedupLock. Negative pending energy is dropped, not returned, and the
     * accumulator always restarts at zero.
     */
    private fun drainPendingSliceKinematicEnergyLocked(): Double {
        val pending = pendingSliceKinematicEnergyKcal.coerceAtLeast(0.0)
        pendingSliceKinematicEnergyKcal = 0.0
        return pending
    }

    private fun flushPendingSliceKinematicEnergyToLedgerLocked(
        instantaneousHrrFraction: Double
    ): MetabolicLedgerSnapshot {
        // The lock is held only for the drain; the ledger write below runs outside it.
        val pending = synchronized(stepDedupLock) {
            drainPendingSliceKinematicEnergyLocked()
        }
        // Positive energy is booked as a non-baseline event with a fresh sequence id; zero yields
        // the current snapshot without an event.
        return if (pending > 0.0) {
            metabolicLedger.recordStepOrAltitudeEnergyEvent(
                energyDeltaKcal = pending,
                instantaneousHrrFraction = instantaneousHrrFraction,
                isPostMealGlucoseMode = false,
                isPaused = false,
                eventSeqId = ledgerEventSeqGenerator.incrementAndGet()
            )
        } else {
            metabolicLedger.currentSnapshot()
        }
    }

    /**
     * Negative raw values are ignored. Otherwise the raw counter becomes the baseline, the current
     * accepted total becomes the sync point, and all pending batch and single-step matching state
     * is discarded.
     */
    fun recordStepCounterBaselineWhileInactive(rawSinceBoot: Int) {
        if (rawSinceBoot < 0) return
        synchronized(stepDedupLock) {
            hwStepCounterLastRawSinceBoot = rawSinceBoot
            acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
            singleStepsAcceptedSinceLastBatchSync = 0
            unmatchedBatchPrecreditSteps = 0
            pendingBatchPrecreditIntervals.clear()
            unreconciledSingleStepSlices.clear()
        }
    }

    /**
     * Route energy increments through the same authoritative ledger as step slices;
     * while the session is stopping, the settled ledger is returned instead.
     */
    fun bookAuthoritativeEnergyEvent(
        energyDeltaKcal: Double,
        instantaneousHrrFraction: Double,
        isPostMealGlucoseMode: Boolean = false,
        eventSeqId: Long = ledgerEventSeqGenerator.incrementAndGet()
    ): MetabolicLedgerSnapshot {
        synchronized(stepDedupLock) {
            // A stopping session books nothing: the frozen ledger is returned, or the live
            // snapshot if no settlement is stored yet.
            if (isStoppingSession) {
                return pendingFrozenSettlement?.settledLedger
                    ?: metabolicLedger.currentSnapshot()
            }
        }
        // Non-positive ids leave the generator unchanged.
        if (eventSeqId > 0L) {
            ledgerEventSeqGenerator.updateAndGet { current -> maxOf(current, eventSeqId) }
        }
        val segment = _liveTelemetry.value.iwtSnapshot
        // The event is marked as kinetic baseline whenever the segment is not running, is paused
        // or the session is stopping.
        val shouldPauseMetabolicClock = !segment.isRunning || segment.isPaused || isStoppingSession
        val updatedState = metabolicLedger.recordStepOrAltitudeEnergyEvent(
            energyDeltaKcal = energyDeltaKcal,
            instantaneousHrrFraction = instantaneousHrrFraction,
            isPostMealGlucoseMode = isPostMealGlucoseMode,
            isPaused = shouldPauseMetabolicClock,
            eventSeqId = eventSeqId
        )
        val previous = _liveTelemetry.value
        // Copies the previous telemetry so that fields not listed here are kept.
        _liveTelemetry.value = previous.copy(
            latestMetabolicLedger = updatedState,
            totalAcceptedSteps = totalAcceptedSessionSteps,
            lastAcceptedStepsDelta = lastAcceptedStepDelta,
            virtualObserverHrrRatio = engineDualObserverHrrState,
            closedLoopTargetSpm = latestClosedLoopTargetSpm,
            closedLoopAdjustmentDeltaSpm = latestClosedLoopDeltaSpm
        )
        return updatedState
    }

    /** Pre-freeze barrier: flush pending slice energy and sync the kinematic energy floor into the ledger. */
    fun flushAndSettleAuthoritativeLedger(
        minimumTotalEnergyKcal: Double,
        liveIntensityRatio: Double,
        isSlowRecoveryPhase: Boolean,
        completedFastIntervals: Int
    ): MetabolicLedgerSnapshot {
        synchronized(stepDedupLock) {
            // Same stopping short-circuit as bookAuthoritativeEnergyEvent, so a frozen session
            // neither flushes nor applies the floor.
            if (isStoppingSession) {
                return pendingFrozenSettlement?.settledLedger
                    ?: metabolicLedger.currentSnapshot()
            }
        }
        // Flushed first so energy from unflushed single-step slices is already in the ledger when
        // the floor is applied.
        flushPendingSliceKinematicEnergyToLedgerLocked(liveIntensityRatio)
        // Applies minimumTotalEnergyKcal as a floor under its own fresh event id, using the phase
        // and interval count passed in.
        val syncedLedgerState = metabolicLedger.syncPositiveKinematicFloor(
            minimumTotalEnergyKcal = minimumTotalEnergyKcal,
            liveIntensityRatio = liveIntensityRatio,
            isSlowRecoveryPhase = isSlowRecoveryPhase,
            completedFastIntervals = completedFastIntervals,
            eventSeqId = ledgerEventSeqGenerator.incrementAndGet()
        )
        val current = _liveTelemetry.value
        // Republishes so that observers of _liveTelemetry see the settled ledger before the
        // session freezes.
        _liveTelemetry.value = current.copy(
            latestMetabolicLedger = syncedLedgerState,
            totalAcceptedSteps = totalAcceptedSessionSteps,
            lastAcceptedStepsDelta = lastAcceptedStepDelta,
            virtualObserverHrrRatio = engineDualObserverHrrState,
            closedLoopTargetSpm = latestClosedLoopTargetSpm,
            closedLoopAdjustmentDeltaSpm = latestClosedLoopDeltaSpm
        )
        return syncedLedgerState
    }

    /**
     * 冻结当前会话并生成权威结算；已有同一会话的待处理结算时直接复用。
     */
    fun freezeAndSettleAuthoritativeSession(
        minimumTotalEnergyKcal: Double = 0.0,
        liveIntensityRatio: Double? = null,
        isSlowRecoveryPhase: Boolean? = null,
        completedFastIntervals: Int? = null
    ): AuthoritativeWorkoutSettlement {
        // Holding stepDedupLock for the whole call makes repeated or concurrent calls for one
        // session return the same settlement and blocks step deduplication until it is done.
        synchronized(stepDedupLock) {
            // 优先复用内存中的待处理结算
            val inMemoryPending = pendingFrozenSettlement ?: pendingFrozenSettlementsById[activeSessionId]
            // A cached settlement is only reused when its sessionId equals activeSessionId; the
            // ledger is not touched again on this path.
            if (inMemoryPending != null && inMemoryPending.sessionId == activeSessionId) {
                pendingFrozenSettlement = inMemoryPending

                // 上次落盘失败或磁盘中缺失时重新落盘
                if (lastSnapshotPersistenceResult.isFailure ||
                    snapshotStore.restorePendingFrozenSettlement(inMemoryPending.sessionId) == null
                ) {
                    lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(inMemoryPending)
                }
                return inMemoryPending
            }

            // 其次从磁盘恢复待处理结算
            val persistedPending = snapshotStore.restorePendingFrozenSettlement(activeSessionId)
            if (persistedPending != null && persistedPending.sessionId == activeSessionId) {
                // A settlement restored from disk is returned without draining energy or
                // rebuilding telemetry; it is only cached and marks the session as stopping.
                isStoppingSession = true
                pendingFrozenSettlement = persistedPending
                pendingFrozenSettlementsById[persistedPending.sessionId] = persistedPending
                return persistedPending
            }

            // 首次结算：冻结当前会话状态
            isStoppingSession = true
            waitForInFlightActiveOperationsLocked()

            synchronized(activePipelineLock) {
                val pendingFragmentDelta = drainPendingSliceKinematicEnergyLocked()
                val currentLiveSnapshot = _liveTelemetry.value
                // Example: phase WALK with elapsed 1800 s and remaining 0 s counts as completed;
                // elapsed 0 s with remaining 0 s does not, so the phase becomes IDLE.
                val isNormalCompletion = currentLiveSnapshot.iwtSnapshot.currentPhase == IwtPhaseType.COMPLETED ||
                    (currentLiveSnapshot.iwtSnapshot.elapsedTotalSec > 0 && currentLiveSnapshot.iwtSnapshot.remainingTotalSec <= 0)

                val idleOrCompletedSnapshot = currentLiveSnapshot.iwtSnapshot.copy(
                    isRunning = false,
                    isPaused = false,
                    currentPhase = if (isNormalCompletion) IwtPhaseType.COMPLETED else IwtPhaseType.IDLE
                )

                val maintainedRawMotionMetrics = currentLiveSnapshot.latestKinematics
                val maintainedLiveHeartRate = currentLiveSnapshot.latestHeartRate

                // An explicit argument wins, then the live heart-rate ratio, then the engine state
                // clamped to 0.3 to 0.92; a state of 0.0 gives 0.3 and 1.0 gives 0.92.
                val dynamicIntensityRatio = liveIntensityRatio
                    ?: maintainedLiveHeartRate?.hrrIntensityRatio
                    ?: engineDualObserverHrrState.coerceIn(0.3, 0.92)

                val dynamicSlowRecoveryPhase = isSlowRecoveryPhase
                    ?: (currentLiveSnapshot.iwtSnapshot.currentPhase == IwtPhaseType.SLOW_WALK)

                // In slow recovery the current set is not yet a finished fast interval: set index
                // 3 gives 2, and index 0 gives 0 because of the floor.
                val dynamicCompletedFastIntervals = completedFastIntervals
                    ?: if (dynamicSlowRecoveryPhase) (idleOrCompletedSnapshot.currentSetIndex - 1).coerceAtLeast(0)
                    else idleOrCompletedSnapshot.currentSetIndex

                // Drained energy is recorded before the floor sync, so the sync sees the ledger
                // with the fragment already included.
                if (pendingFragmentDelta > 0.0) {
                    metabolicLedger.recordStepOrAltitudeEnergyEvent(
                        energyDeltaKcal = pendingFragmentDelta,
                        instantaneousHrrFraction = dynamicIntensityRatio,
                        isPostMealGlucoseMode = false,
                        isPaused = false,
                        eventSeqId = ledgerEventSeqGenerator.incrementAndGet()
                    )
                }

                // The caller's minimum acts as a floor: minimum 120 kcal against 95 kcal of
                // kinematic energy gives 120.
                val currentKinematicKcal = maxOf(minimumTotalEnergyKcal, maintainedRawMotionMetrics?.cumulativeCaloriesKcal ?: pdrEngine.getCumulativeCaloriesKcal())
                val finalMetabolicSnapshot = metabolicLedger.syncPositiveKinematicFloor(
                    minimumTotalEnergyKcal = currentKinematicKcal,
                    liveIntensityRatio = dynamicIntensityRatio,
                    isSlowRecoveryPhase = dynamicSlowRecoveryPhase,
                    completedFastIntervals = dynamicCompletedFastIntervals,
                    eventSeqId = ledgerEventSeqGenerator.incrementAndGet()
                )

                val finalDistanceMeters = maintainedRawMotionMetrics?.cumulativeDistanceMeters ?: pdrEngine.getCumulativeDistanceMeters()
                val finalElevationGainMeters = maintainedRawMotionMetrics?.cumulativeElevationGainMeters ?: pdrEngine.getCumulativeElevationGainMeters()
                val currentSessionId = activeSessionId
                val isSessionPersisted = lastSavedSessionId == currentSessionId || persistedSessionIds.contains(currentSessionId)
                // A start time of 0 means none was recorded, so the freeze time stands in.
                val resolvedStartTimeMs = if (sessionStartTimeUtcMs > 0L) sessionStartTimeUtcMs else System.currentTimeMillis()

                val settlement = AuthoritativeWorkoutSettlement(
                    sessionId = currentSessionId,
                    startTimeUtcMs = resolvedStartTimeMs,
                    finalSnapshot = idleOrCompletedSnapshot,
                    finalKinematics = maintainedRawMotionMetrics,
                    settledLedger = finalMetabolicSnapshot,
                    totalAcceptedSteps = totalAcceptedSessionSteps,
                    totalDistanceMeters = finalDistanceMeters,
                    elevationGainMeters = finalElevationGainMeters,
                    isPersistedToDatabase = isSessionPersisted,
                    prescriptionId = activePrescription.prescriptionId,
                    recordedTrajectoryPoints = recordedWgs84Trajectory.toList()
                )

                pendingFrozenSettlement = settlement
                // The history keeps every settlement, but only unpersisted sessions enter the
                // pending map that the first lookup reads.
                settledHistoryBySessionId[settlement.sessionId] = settlement

                if (!isSessionPersisted) {
                    pendingFrozenSettlementsById[settlement.sessionId] = settlement
                }

                // 落盘
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)

                // Speed, cadence and recovery rate are zeroed so observers see a stopped session
                // carrying the final metabolic values and step count.
                _liveTelemetry.value = currentLiveSnapshot.copy(
                    iwtSnapshot = idleOrCompletedSnapshot,
                    latestMetabolicLedger = finalMetabolicSnapshot,
                    totalAcceptedSteps = totalAcceptedSessionSteps,
                    lastAcceptedStepsDelta = 0,
                    closedLoopTargetSpm = 0,
                    virtualObserverHrrRatio = engineDualObserverHrrState,
                    closedLoopAdjustmentDeltaSpm = 0
                )

                return settlement
            }
        }
    }

    /**
     * Runs under stepDedupLock, so a step that arrives while a settlement is being frozen waits
     * until freezeAndSettleAuthoritativeSession returns.
     */
    fun resolveDeduplicatedStepDelta(observation: StepObservation, isTrainingActive: Boolean): Int =
        synchronized(stepDedupLock) {
            resolveDeduplicatedStepDeltaLocked(observation, isTrainingActive)
        }

    /**
     * Returns the steps this observation adds to the session total and updates all matching state.
     * Every rejection path returns 0 and stores 0 in lastAcceptedStepDelta.
     */
    private fun resolveDeduplicatedStepDeltaLocked(
        observation: StepObservation,
        isTrainingActive: Boolean,
    ): Int {
        // Cleared on entry so the flag never carries over from an earlier observation.
        lastObservationAbsorbedByBatchPrecredit = false

        // Treat stop-in-progress as inactive.
        val engineTrainingActive = isTrainingActive && !isStoppingSession
        // previousRawSinceBoot is captured before any branch changes the baseline, so the
        // zero-delta check below sees the value from before this call.
        val rawSinceBoot = observation.rawStepCounterSinceBoot
        val previousRawSinceBoot = hwStepCounterLastRawSinceBoot

        // When inactive (but not stopping), a batch sync with a valid raw value only moves the
        // baseline and clears both queues. Example: paused at raw 1000, an inactive sync at 1200
        // sets the baseline to 1200, so a later active sync at 1250 counts 50 rather than 250.
        if (!engineTrainingActive) {
            if (!isStoppingSession &&
                observation.source == StepEventSource.BATCH_STEP_SYNC &&
                rawSinceBoot != null &&
                rawSinceBoot >= 0
            ) {
                hwStepCounterLastRawSinceBoot = rawSinceBoot
                acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
                singleStepsAcceptedSinceLastBatchSync = 0
                unmatchedBatchPrecreditSteps = 0
                pendingBatchPrecreditIntervals.clear()
                unreconciledSingleStepSlices.clear()
            }
            lastAcceptedStepDelta = 0
            return 0
        }

        // A zero or negative delta is never counted. A batch sync here only sets the first
        // baseline, when none exists yet (-1); an existing baseline is left alone so the next
        // positive sync measures from it.
        if (observation.stepsDelta <= 0) {
            if (observation.source == StepEventSource.BATCH_STEP_SYNC &&
                rawSinceBoot != null &&
                rawSinceBoot >= 0 &&
                previousRawSinceBoot < 0
            ) {
                hwStepCounterLastRawSinceBoot = rawSinceBoot
                acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
                singleStepsAcceptedSinceLastBatchSync = 0
                unmatchedBatchPrecreditSteps = 0
                pendingBatchPrecreditIntervals.clear()
                unreconciledSingleStepSlices.clear()
            }
            lastAcceptedStepDelta = 0
            return 0
        }

        // Drop accelerometer fallback steps while the haptic motor rings or settles.
        if ((PcmHardwareClockMetronome.isHapticMotorRinging() ||
                PcmHardwareClockMetronome.isWithinPostHapticSettlingWindow()) &&
            observation.source == StepEventSource.ACCELEROMETER_FALLBACK
        ) {
            // Accelerometer steps are rejected during the metronome's haptic window, while
            // detector and batch sources still pass.
            lastAcceptedStepDelta = 0
            return 0
        }

        // Drop observations whose sequence id was already processed.
        if (observation.sequenceId > 0L) {
            // add returns false for an id already in the set. Ids of 0 or below skip this check
            // entirely, so they are never treated as duplicates.
            if (!processedStepSequenceIds.add(observation.sequenceId)) {
                lastAcceptedStepDelta = 0
                return 0
            }
            // LinkedHashSet keeps insertion order, so the iterator's first element is the oldest
            // id. After 512 newer ids, an old id would be accepted again.
            while (processedStepSequenceIds.size > MAX_PROCESSED_STEP_SEQUENCE_IDS) {
                val eldest = processedStepSequenceIds.iterator().next()
                processedStepSequenceIds.remove(eldest)
            }
        }

        // All ordering and window checks below use this event time. Arrival time falls back to it
        // when the observation gives none.
        val contentMonotonicMs = resolveUnifiedStepEventElapsedMs(
            observation.sensorEventTimestampNs,
            observation.monotonicTimestampMs,
        )
        val arrivalMonotonicMs = observation.arrivalElapsedRealtimeMs.takeIf { it > 0L }
            ?: contentMonotonicMs

        // Drop events that predate the current active segment.
        if (activeSegmentResumeEventTimeMs > 0L &&
            contentMonotonicMs < activeSegmentResumeEventTimeMs - 190L
        ) {
            // Allows 190 ms before the resume point. Example: resume at 10_000 keeps an event at
            // 9_850 and drops one at 9_800, which is below 9_810.
            lastAcceptedStepDelta = 0
            return 0
        }

        // Drop events far older than the last accepted hardware step.
        val implausibleGapThresholdMs =
            if (observation.sensorEventTimestampNs > 0L) FIFO_MAX_LATE_BATCH_WINDOW_MS else MAX_OUT_OF_ORDER_PAST_SKEW_MS
        // The allowed lag is 30 s when the observation has a sensor nanosecond timestamp and 5 s
        // otherwise. Example: last hardware step at 60_000 with no sensor timestamp drops an event
        // at 54_000.
        if (lastAcceptedHardwareStepMonotonicMs > 0L &&
            contentMonotonicMs < lastAcceptedHardwareStepMonotonicMs - implausibleGapThresholdMs
        ) {
            lastAcceptedStepDelta = 0
            return 0
        }

        // Each branch yields the accepted count, and the shared assignment after the when stores
        // it. Early returns inside the branches bypass that assignment.
        val accepted = when (observation.source) {
            StepEventSource.BATCH_STEP_SYNC -> {
                // Stale intervals are dropped first so they are not included in the unmatched sum
                // recomputed below.
                pruneExpiredBatchPrecreditIntervalsLocked(contentMonotonicMs)

                // Reconcile the uncovered interval by event time.
                val lastCovered = lastBatchCoveredEndEventTimeMs
                // Uses the last covered end unless nothing is covered yet or that end lies after
                // this batch. In those cases it falls back to the segment resume time, which is at
                // least 0.
                val intervalStartMs =
                    if (lastCovered <= 0L || lastCovered > contentMonotonicMs) {
                        maxOf(0L, activeSegmentResumeEventTimeMs)
                    } else {
                        lastCovered
                    }

                val hwRaw = observation.rawStepCounterSinceBoot
                val cumulativeNumerator = observation.cumulativeHardwareSessionSteps

                var batchAccepted = 0
                // Three ways to size a batch, in order of preference: an absolute counter since
                // boot, a cumulative session count, or only the reported delta.
                when {
                    hwRaw != null && hwRaw >= 0 -> {
                        // A raw value below the baseline means the counter restarted. Pending
                        // pre-credit belongs to the old counter, so it is discarded.
                        val resetDetected = hwStepCounterLastRawSinceBoot >= 0 &&
                            hwRaw < hwStepCounterLastRawSinceBoot

                        if (resetDetected) {
                            pendingBatchPrecreditIntervals.clear()
                            unmatchedBatchPrecreditSteps = 0
                        }

                        // First sync uses the reported delta. After a reset it uses the delta, or
                        // the raw value when the delta is 0. Otherwise it takes the difference,
                        // e.g. baseline 1000 and raw 1030 give 30.
                        val rawDelta: Int = if (hwStepCounterLastRawSinceBoot < 0) {
                            observation.stepsDelta.coerceAtLeast(0)
                        } else if (resetDetected) {
                            if (observation.stepsDelta > 0) {
                                observation.stepsDelta
                            } else {
                                hwRaw.coerceAtLeast(0)
                            }
                        } else {
                            (hwRaw - hwStepCounterLastRawSinceBoot).coerceAtLeast(0)
                        }

                        // Single steps already counted inside the interval are taken off, capped
                        // at rawDelta. Example: rawDelta 30 with 12 counted detector steps in
                        // range gives batchAccepted 18 and removes those 12 slices.
                        val absorbedByStrikeIntervalSteps = consumeUnreconciledSingleStepsInBatchIntervalLocked(
                            intervalStartMs = intervalStartMs,
                            intervalEndMs = contentMonotonicMs,
                            maxStepsToConsume = rawDelta.coerceAtLeast(0),
                        )

                        batchAccepted = (rawDelta - absorbedByStrikeIntervalSteps).coerceAtLeast(0)
                        // The baseline moves even when nothing is accepted, so the next sync
                        // measures only from this value.
                        hwStepCounterLastRawSinceBoot = hwRaw

                        // Only the net new steps become pre-credit, so a detector event that
                        // arrives late for this interval is absorbed rather than counted.
                        if (batchAccepted > 0) {
                            pendingBatchPrecreditIntervals.addLast(
                                BatchPrecreditIntervalRecord(
                                    intervalStartEventMs = intervalStartMs,
                                    intervalEndEventMs = contentMonotonicMs,
                                    rawSinceBoot = hwRaw,
                                    remainingPrecreditSteps = batchAccepted,
                                ),
                            )
                        }
                    }

                    // Here all slices in the interval are consumed with no cap, and the amount is
                    // not used. The accepted count comes from comparing the cumulative figure with
                    // the total instead.
                    cumulativeNumerator != null -> {
                        consumeUnreconciledSingleStepsInBatchIntervalLocked(
                            intervalStartMs = intervalStartMs,
                            intervalEndMs = contentMonotonicMs,
                        )
                        // Compare the cumulative count with the steps accepted up to the batch end,
                        // leaving out unreconciled single steps that came after it.
                        val stepsAfterBatchInterval = unreconciledSingleStepSlices
                            .filter { it.eventTimeMs > contentMonotonicMs + PCM_STRIKE_TO_SENSOR_LATENCY_MS }
                            .sumOf { it.remainingSteps }
                        // Example: cumulative 500, total 480, and 5 slice steps later than batch
                        // end plus 80 ms give 475 counted before the end, so the batch adds 25. In
                        // this path rawSinceBoot stores the cumulative count.
                        val acceptedBeforeBatchEnd =
                            (totalAcceptedSessionSteps - stepsAfterBatchInterval).coerceAtLeast(0)
                        batchAccepted =
                            (cumulativeNumerator - acceptedBeforeBatchEnd).coerceAtLeast(0)
                        if (batchAccepted > 0) {
                            pendingBatchPrecreditIntervals.addLast(
                                BatchPrecreditIntervalRecord(
                                    intervalStartEventMs = intervalStartMs,
                                    intervalEndEventMs = contentMonotonicMs,
                                    rawSinceBoot = cumulativeNumerator,
                                    remainingPrecreditSteps = batchAccepted,
                                ),
                            )
                        }
                    }

                    else -> {
                        // Without counter values, the reported delta is trusted and reduced only
                        // by single steps in the interval.
                        val incomingDelta = observation.stepsDelta.coerceAtLeast(0)
                        // A batch at least 5 s older than the last hardware step that also arrives
                        // at least 5 s after it absorbs no slices and credits its full delta.
                        // Example: last step at event 20_000 and arrival 20_100; a batch at event
                        // 14_000 arriving at 26_000 qualifies.
                        val transientWarmupDrop = lastAcceptedHardwareStepMonotonicMs > 0L &&
                            contentMonotonicMs <=
                            lastAcceptedHardwareStepMonotonicMs - 5_000L &&
                            arrivalMonotonicMs - lastAcceptedHardwareStepArrivalMs >= 5_000L

                        val absorbedByStrikeIntervalSteps =
                            if (transientWarmupDrop) {
                                0
                            } else {
                                consumeUnreconciledSingleStepsInBatchIntervalLocked(
                                    intervalStartMs = intervalStartMs,
                                    intervalEndMs = contentMonotonicMs,
                                    maxStepsToConsume = incomingDelta,
                                )
                            }

                        batchAccepted = (incomingDelta - absorbedByStrikeIntervalSteps).coerceAtLeast(0)
                        if (batchAccepted > 0) {
                            pendingBatchPrecreditIntervals.addLast(
                                BatchPrecreditIntervalRecord(
                                    intervalStartEventMs = intervalStartMs,
                                    intervalEndEventMs = contentMonotonicMs,
                                    rawSinceBoot = null,
                                    remainingPrecreditSteps = batchAccepted,
                                ),
                            )
                        }
                    }
                }

                // Added once here for all three sizing paths.
                if (batchAccepted > 0) {
                    totalAcceptedSessionSteps += batchAccepted
                }

                // Recomputed from the queue so it matches after pruning and resets.
                unmatchedBatchPrecreditSteps =
                    pendingBatchPrecreditIntervals.sumOf { it.remainingPrecreditSteps }

                // Running maximums keep these times from moving back when syncs arrive out of
                // order.
                lastBatchSyncEventTimeMs = maxOf(lastBatchSyncEventTimeMs, contentMonotonicMs)
                lastBatchSyncArrivalMs = maxOf(lastBatchSyncArrivalMs, arrivalMonotonicMs)
                lastBatchCoveredEndEventTimeMs =
                    maxOf(lastBatchCoveredEndEventTimeMs, contentMonotonicMs)

                // Whatever slices remain (for example, steps after the batch end) stay queued for
                // the next batch.
                acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
                singleStepsAcceptedSinceLastBatchSync =
                    unreconciledSingleStepSlices.sumOf { it.remainingSteps }
                batchAccepted
            }

            // A fallback step within 2.2 s before or after any remembered detector event is
            // dropped, so the detector and accelerometer never both count a step.
            StepEventSource.ACCELEROMETER_FALLBACK -> {
                if (recentAcceptedHardwareStepEvents.any {
                        abs(contentMonotonicMs - it.first) <= FALLBACK_HARDWARE_ACTIVE_WINDOW_MS
                    }) {
                    lastAcceptedStepDelta = 0
                    return 0
                }

                // Also checks against the latest hardware time, from 190 ms before it up to 2200
                // ms after. This still works after that event has left the 256-entry history.
                // Example: hardware at 10_000 drops a fallback at 12_200 and keeps one at 12_201.
                if (lastAcceptedHardwareStepMonotonicMs > 0L) {
                    val timeSinceHardwareStep =
                        contentMonotonicMs - lastAcceptedHardwareStepMonotonicMs
                    if (-190L <= timeSinceHardwareStep &&
                        timeSinceHardwareStep < FALLBACK_HARDWARE_ACTIVE_WINDOW_MS + 1L
                    ) {
                        lastAcceptedStepDelta = 0
                        return 0
                    }
                }

                // Fallback events within 165 ms of the last accepted fallback, before or after it,
                // are dropped.
                if (lastAcceptedFallbackStepMonotonicMs > 0L &&
                    abs(contentMonotonicMs - lastAcceptedFallbackStepMonotonicMs) <= SAME_SOURCE_MIN_STEP_INTERVAL_MS
                ) {
                    lastAcceptedStepDelta = 0
                    return 0
                }

                lastAcceptedFallbackStepMonotonicMs =
                    max(lastAcceptedFallbackStepMonotonicMs, contentMonotonicMs)
                // Fallback steps count right away and are queued as slices so a later batch
                // covering them will not add them again.
                totalAcceptedSessionSteps += observation.stepsDelta
                unreconciledSingleStepSlices.addLast(
                    UnreconciledSingleStepSlice(
                        eventTimeMs = contentMonotonicMs,
                        remainingSteps = observation.stepsDelta,
                    ),
                )
                singleStepsAcceptedSinceLastBatchSync =
                    unreconciledSingleStepSlices.sumOf { it.remainingSteps }
                observation.stepsDelta
            }

            StepEventSource.HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE,
            StepEventSource.HARDWARE_STEP_DETECTOR_ACTIVITY -> {
                val incomingSteps = observation.stepsDelta
                // Drop events close to a recent event from the other detector.
                val hasCollision = recentAcceptedHardwareStepEvents.any { (ts, accSource) ->
                    val gapMs = abs(contentMonotonicMs - ts)
                    accSource != observation.source &&
                            gapMs < HARDWARE_DUAL_DETECTOR_PREFERRED_WINDOW_MS
                }
                // The other detector reporting within 190 ms wins, whichever came first, so when
                // both detectors run, each step is counted once.
                if (hasCollision) {
                    lastAcceptedStepDelta = 0
                    return 0
                }

                // The same detector is treated as repeating within 165 ms, inclusive. Example: two
                // events 400 ms apart are both kept.
                val sameSourceDuplicateWindowMs = HARDWARE_DUAL_DETECTOR_PREFERRED_WINDOW_MS - 25L
                val sameSourceDuplicate = recentAcceptedHardwareStepEvents.any { (ts, accSource) ->
                    accSource == observation.source &&
                            abs(contentMonotonicMs - ts) <= sameSourceDuplicateWindowMs
                }
                if (sameSourceDuplicate) {
                    lastAcceptedStepDelta = 0
                    return 0
                }

                // Only accepted events enter the history; beyond 256 entries the oldest are
                // removed.
                recentAcceptedHardwareStepEvents.addLast(contentMonotonicMs to observation.source)
                // Keep the history bounded.
                while (recentAcceptedHardwareStepEvents.size > MAX_RECENT_ACCEPTED_HARDWARE_STEP_EVENTS) {
                    recentAcceptedHardwareStepEvents.removeFirst()
                }

                lastAcceptedHardwareStepMonotonicMs =
                    max(lastAcceptedHardwareStepMonotonicMs, contentMonotonicMs)
                lastAcceptedHardwareStepArrivalMs =
                    max(lastAcceptedHardwareStepArrivalMs, arrivalMonotonicMs)
                lastAcceptedHardwareStepSource = observation.source

                // Judging against the later of the two times prunes intervals made stale by a
                // newer batch, even when this detector event is old.
                pruneExpiredBatchPrecreditIntervalsLocked(
                    max(contentMonotonicMs, lastBatchSyncEventTimeMs),
                )

                // Walks the pre-credit intervals oldest first. An event matches from 190 ms before
                // the start (clamped at 0) to 80 ms past the end. Example: interval 5_000..9_000
                // with 4 left and a 1-step event at 9_050 leaves 3 and returns 0.
                var remainingToConsume = incomingSteps
                var absorbed = 0
                val intervalIterator = pendingBatchPrecreditIntervals.iterator()
                while (intervalIterator.hasNext() && remainingToConsume > 0) {
                    val interval = intervalIterator.next()

                    val intervalMatchStart = (
                        interval.intervalStartEventMs - 190L
                        ).coerceAtLeast(0L)
                    val intervalMatchEnd =
                        interval.intervalEndEventMs + PCM_STRIKE_TO_SENSOR_LATENCY_MS
                    val timeMatchesInterval = contentMonotonicMs in intervalMatchStart..intervalMatchEnd

                    // A non-matching interval is skipped, but later intervals are still tried.
                    if (!timeMatchesInterval || interval.remainingPrecreditSteps <= 0) {
                        continue
                    }

                    val consume = minOf(remainingToConsume, interval.remainingPrecreditSteps)
                    interval.remainingPrecreditSteps -= consume
                    remainingToConsume -= consume
                    absorbed += consume

                    // Used-up intervals are removed so they stop matching.
                    if (interval.remainingPrecreditSteps <= 0) {
                        intervalIterator.remove()
                    }
                }

                unmatchedBatchPrecreditSteps =
                    pendingBatchPrecreditIntervals.sumOf { it.remainingPrecreditSteps }

                if (absorbed > 0) {
                    lastObservationAbsorbedByBatchPrecredit = true
                }

                // Steps not covered by pre-credit are counted and queued as slices for the next
                // batch to reconcile.
                val hardwareAccepted = (incomingSteps - absorbed).coerceAtLeast(0)
                if (hardwareAccepted > 0) {
                    totalAcceptedSessionSteps += hardwareAccepted
                    unreconciledSingleStepSlices.addLast(
                        UnreconciledSingleStepSlice(
                            eventTimeMs = contentMonotonicMs,
                            remainingSteps = hardwareAccepted,
                        ),
                    )
                    singleStepsAcceptedSinceLastBatchSync =
                        unreconciledSingleStepSlices.sumOf { it.remainingSteps }
                }
                hardwareAccepted
            }

            // Simulator steps pass only the shared gates above and are always counted and queued
            // as slices.
            StepEventSource.TEST_SIMULATOR -> {
                totalAcceptedSessionSteps += observation.stepsDelta
                unreconciledSingleStepSlices.addLast(
                    UnreconciledSingleStepSlice(
                        eventTimeMs = contentMonotonicMs,
                        remainingSteps = observation.stepsDelta,
                    ),
                )
                singleStepsAcceptedSinceLastBatchSync =
                    unreconciledSingleStepSlices.sumOf { it.remainingSteps }
                observation.stepsDelta
            }
        }

        // Reached only by branches that did not return early; stores the accepted count for later
        // reads.
        lastAcceptedStepDelta = accepted
        return accepted
    }

    /**
     * Removes up to the cap from slices whose event time falls in the inclusive range, oldest
     * first, and deletes emptied slices. Example: slices at 100, 200 and 900, one step each, with
     * range 0..500 and cap 5, return 2 and keep the slice at 900.
     */
    private fun consumeUnreconciledSingleStepsInStrictRangeLocked(
        intervalStartMs: Long,
        intervalEndMs: Long,
        maxStepsToConsume: Int = Int.MAX_VALUE,
    ): Int {
        var remainingCap = max(0, maxStepsToConsume)

        val sliceIterator = unreconciledSingleStepSlices.iterator()
        while (remainingCap > 0 && sliceIterator.hasNext()) {
            val slice = sliceIterator.next()
            val isInsideBatchInterval =
                slice.eventTimeMs in intervalStartMs..intervalEndMs

            // Out-of-range slices are kept untouched, and the scan continues past them.
            if (!isInsideBatchInterval) continue

            val stepsToRemove = minOf(remainingCap, slice.remainingSteps)
            slice.remainingSteps -= stepsToRemove
            remainingCap -= stepsToRemove

            if (slice.remainingSteps <= 0) {
                sliceIterator.remove()
            }
        }

        // The cap minus what is left equals the steps removed, including with the default cap.
        return maxStepsToConsume - remainingCap
    }

    /**
     * Holding stateMutex for the whole body keeps pause or resume from interleaving with
     * half-built session state.
     */
    override suspend fun startIntervalWorkout(prescription: IwtPrescriptionConfig) = stateMutex.withLock {
        // Both jobs are joined, not just cancelled, so the old loops have fully stopped before the
        // shared state below is reset.
        tickerJob?.cancelAndJoin()
        externalStreamsJob?.cancelAndJoin()

        syncUserPhysiologyProfileIfAvailable()
        refreshPersistedWeeklyFastWalkSeconds()

        // Every derived value below reads the sanitized copy, never the raw prescription.
        val sanitizedConfig = prescription.sanitized()
        activePrescription = sanitizedConfig
        activeSessionId = UUID.randomUUID().toString()
        sessionStartTimeUtcMs = System.currentTimeMillis()

        recordedWgs84Trajectory.clear()
        metabolicLedger.reset()
        ledgerEventSeqGenerator.set(0L)
        timeSliceSeqGenerator.set(0L)

        // The reset helper expects the step-dedup lock to be held, matching how the step fields
        // are guarded elsewhere.
        synchronized(stepDedupLock) {
            this.resetEngineTrackingStateLocked()
        }

        // Initialize engines with physiological profile
        val stateMachineInstance = JapaneseIntervalWalkingStateMachine(activePrescription)
        // The machine is started before it is published to the field, so no reader ever sees an
        // unstarted instance.
        stateMachineInstance.start()
        stateMachine = stateMachineInstance
        val physiologyProfile = resolveActivePhysiologyProfile()
        pdrEngine =
            SensorFusionPdrEngine(
                userWeightKg = physiologyProfile.weightKg,
                userHeightCm = physiologyProfile.heightCm,
            )
        heartRateAnalyzer =
            KarvonenHeartRateAnalyzer(
                profile = physiologyProfile,
            )

        // This is true only with no warm-up and either an enabled fast start with a positive fast
        // duration, or no slow duration at all. For example, warm-up 0, startWithFastPhase false
        // and slow 0 gives a fast start.
        val startsWithFastPhase = sanitizedConfig.warmUpDurationSec <= 0 &&
            ((sanitizedConfig.startWithFastPhase && sanitizedConfig.fastDurationSec > 0) ||
                sanitizedConfig.slowDurationSec <= 0)

        val initialPhase = if (startsWithFastPhase) IwtPhaseType.FAST_WALK else IwtPhaseType.SLOW_WALK
        val initialStageType = when {
            // The warm-up check comes first, so any positive warm-up wins over both interval
            // stages.
            sanitizedConfig.warmUpDurationSec > 0 -> IwtSegmentStageType.WARM_UP
            startsWithFastPhase -> IwtSegmentStageType.FAST_INTERVAL
            else -> IwtSegmentStageType.SLOW_RECOVERY
        }
        val initialTotalSec = when {
            sanitizedConfig.warmUpDurationSec > 0 -> sanitizedConfig.warmUpDurationSec
            startsWithFastPhase -> sanitizedConfig.fastDurationSec
            else -> sanitizedConfig.slowDurationSec
        }
        val initialTarget = when {
            // startsWithFastPhase is always false when a warm-up exists, so this branch always
            // yields the slow target.
            sanitizedConfig.warmUpDurationSec > 0 -> if (startsWithFastPhase) sanitizedConfig.fastTargetSpm else sanitizedConfig.slowTargetSpm
            startsWithFastPhase -> sanitizedConfig.fastTargetSpm
            else -> sanitizedConfig.slowTargetSpm
        }

        // Seeds the closed-loop target before the metronome starts, so both begin at the same
        // cadence.
        latestClosedLoopTargetSpm = initialTarget

        val initialSnapshot = IwtWorkoutSnapshot(
            isRunning = true,
            isPaused = false,
            elapsedTotalSec = 0,
            remainingTotalSec = sanitizedConfig.totalDurationSec,
            currentSetIndex = 1,
            totalSets = sanitizedConfig.totalSets,
            currentPhase = initialPhase,
            currentSegmentStage = initialStageType,
            currentSegmentOrdinal = 1,
            phaseElapsedSec = 0,
            phaseRemainingSec = initialTotalSec,
            targetMetronomeSpm = initialTarget,
            countdownBeepSecond = null,
            0
        )
        // Keeps the stored segment key consistent with the snapshot about to be published.
        lastObservedSegmentKey = initialSnapshot.segmentKey

        // Publish the starting baseline state, keeping the last known heart rate
        updateLiveTelemetry(initialSnapshot, null, _liveTelemetry.value.latestHeartRate)

        // Initialize Hardware Clock Metronome Audio Loop
        metronome.setSafetyMuted(false)
        // Applies the background-metronome gain for external music before playback starts.
        metronome.setDuckingMultiplier(AudioPriorityLevel.P3_BACKGROUND_METRONOME.duckExternalMusicGain)
        metronome.start(initialSpm = initialTarget)

        // Haptic cue for the initial phase
        metronome.triggerPhaseTransitionHaptic(isFastWalkPhase = initialPhase == IwtPhaseType.FAST_WALK)

        // The haptic cue always fires, but the spoken cue depends on the shared voice-coaching
        // flag.
        if (isVoiceCoachingEnabled) {
            val initialCue = if (initialPhase == IwtPhaseType.FAST_WALK) PostureCueTrigger.PHASE_SWITCH_TO_FAST else PostureCueTrigger.PHASE_SWITCH_TO_SLOW
            dispatchAudioPriorityAndDucking(AudioPriorityLevel.P1_PHASE_TRANSITION, initialCue)
        }

        // Start the workout foreground service
        appContext?.let { ctx ->
            WorkoutForegroundService.startService(ctx, activeSessionId)
        }

        // Bind telemetry streams and mount the 1000ms reactive ticker loop.
        subscribeExternalTelemetryStreams()
        // Runs last, after stream subscriptions, so the ticker only sees fully initialized engines
        // and telemetry.
        startOneSecondEngineLoop()
    }

    /**
     * Sets up the same session state as startIntervalWorkout without the mutex, job cancellation,
     * metronome, cues, foreground service, streams or ticker. The supplied profile is used
     * directly.
     */
    fun initializeActiveSessionForVerification(
        prescription: IwtPrescriptionConfig = IwtPrescriptionConfig(),
        profile: UserPhysiologyProfile = UserPhysiologyProfile(),
        fixedSessionId: String = "TEST_SESSION_" + UUID.randomUUID(),
    ) {
        // Stored so later profile resolution sees the verification profile.
        explicitPhysiologyProfile = profile
        val sanitizedConfig = prescription.sanitized()
        activePrescription = sanitizedConfig
        activeSessionId = fixedSessionId
        // Fixed start timestamp for verification sessions
        sessionStartTimeUtcMs = 1_700_000_000_000L

        recordedWgs84Trajectory.clear()
        metabolicLedger.reset()
        ledgerEventSeqGenerator.set(0L)
        timeSliceSeqGenerator.set(0L)

        synchronized(stepDedupLock) {
            this.resetEngineTrackingStateLocked()
        }

        val stateMachineInstance = JapaneseIntervalWalkingStateMachine(sanitizedConfig)
        stateMachineInstance.start()
        stateMachine = stateMachineInstance
        pdrEngine =
            SensorFusionPdrEngine(
                userWeightKg = profile.weightKg,
                userHeightCm = profile.heightCm,
            )
        heartRateAnalyzer =
            KarvonenHeartRateAnalyzer(
                profile = profile,
            )

        val startsWithFastPhase = sanitizedConfig.warmUpDurationSec <= 0 &&
            ((sanitizedConfig.startWithFastPhase && sanitizedConfig.fastDurationSec > 0) ||
                sanitizedConfig.slowDurationSec <= 0)

        val initialPhase = if (startsWithFastPhase) IwtPhaseType.FAST_WALK else IwtPhaseType.SLOW_WALK
        val initialStageType = when {
            sanitizedConfig.warmUpDurationSec > 0 -> IwtSegmentStageType.WARM_UP
            startsWithFastPhase -> IwtSegmentStageType.FAST_INTERVAL
            else -> IwtSegmentStageType.SLOW_RECOVERY
        }
        val initialTotalSec = when {
            sanitizedConfig.warmUpDurationSec > 0 -> sanitizedConfig.warmUpDurationSec
            startsWithFastPhase -> sanitizedConfig.fastDurationSec
            else -> sanitizedConfig.slowDurationSec
        }
        // Unlike startIntervalWorkout, the target here comes only from startsWithFastPhase, so a
        // warm-up also gets the slow target.
        val initialTarget = if (startsWithFastPhase) sanitizedConfig.fastTargetSpm else sanitizedConfig.slowTargetSpm

        latestClosedLoopTargetSpm = initialTarget

        val initialSnapshot = IwtWorkoutSnapshot(
            isRunning = true,
            isPaused = false,
            elapsedTotalSec = 0,
            remainingTotalSec = sanitizedConfig.totalDurationSec,
            currentSetIndex = 1,
            totalSets = sanitizedConfig.totalSets,
            currentPhase = initialPhase,
            currentSegmentStage = initialStageType,
            currentSegmentOrdinal = 1,
            phaseElapsedSec = 0,
            phaseRemainingSec = initialTotalSec,
            targetMetronomeSpm = initialTarget,
            countdownBeepSecond = null,
            0
        )
        lastObservedSegmentKey = initialSnapshot.segmentKey
        // Heart rate is published as null rather than carried over from earlier telemetry.
        updateLiveTelemetry(initialSnapshot, null, null)
    }

    /**
     * Halts the state machine and cadence output, discards step reconciliation, flushes pending
     * energy, then publishes and persists a paused snapshot.
     */
    override suspend fun pauseWorkout() = stateMutex.withLock {
        stateMachine.pause()
        pdrEngine.notifyPauseStateChanged(paused = true)
        latestCadenceSpm = 0
        // A zero target stops the metronome from pacing while paused, matching the zero cadence
        // target in the published snapshot.
        metronome.updateTargetSpm(0)

        // Discard pending step reconciliation state
        synchronized(stepDedupLock) {
            // Waits for active operations while the lock is held, so none of them writes into the
            // queues after they are cleared.
            this.waitForInFlightActiveOperationsLocked()
            singleStepsAcceptedSinceLastBatchSync = 0
            unmatchedBatchPrecreditSteps = 0
            pendingBatchPrecreditIntervals.clear()
            unreconciledSingleStepSlices.clear()
        }
        // Flush pending kinematic energy using the latest HRR, or the clamped observer estimate
        val hrrIntensityRatio = _liveTelemetry.value.latestHeartRate?.hrrIntensityRatio ?:
            engineDualObserverHrrState.coerceIn(0.3, 0.92)
        flushPendingSliceKinematicEnergyToLedgerLocked(hrrIntensityRatio)

        val currentTel = _liveTelemetry.value
        // Only the paused flag and cadence target change. Elapsed times and phase are kept from
        // the last published snapshot.
        val pausedSnapshot = currentTel.iwtSnapshot.copy(isPaused = true, targetMetronomeSpm = 0)
        updateLiveTelemetry(pausedSnapshot, currentTel.latestKinematics, currentTel.latestHeartRate)
        persistCrashRecoverySnapshot(pausedSnapshot, currentTel.latestKinematics)
    }

    /**
     * Restarts step accounting from the current totals, then restores the phase cadence target and
     * publishes and persists the resumed snapshot.
     */
    override suspend fun resumeWorkout() = stateMutex.withLock {
        stateMachine.resume()
        pdrEngine.notifyPauseStateChanged(paused = false)
        synchronized(stepDedupLock) {
            // Both markers move to the last accepted step time, so step intervals before the pause
            // are not counted against the resumed segment.
            activeSegmentResumeEventTimeMs = lastAcceptedHardwareStepMonotonicMs
            lastBatchCoveredEndEventTimeMs = lastAcceptedHardwareStepMonotonicMs
            // Rebasing the counter baseline keeps steps taken before the pause out of the next
            // counter sync.
            acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
            singleStepsAcceptedSinceLastBatchSync = 0
            unmatchedBatchPrecreditSteps = 0
            pendingBatchPrecreditIntervals.clear()
            unreconciledSingleStepSlices.clear()
        }

        val currentTel = _liveTelemetry.value
        // Phases other than fast or slow resume with a zero target, which keeps the metronome
        // silent.
        val targetCadence = when (currentTel.iwtSnapshot.currentPhase) {
            IwtPhaseType.FAST_WALK -> activePrescription.fastTargetSpm
            IwtPhaseType.SLOW_WALK -> activePrescription.slowTargetSpm
            else -> 0
        }
        latestClosedLoopTargetSpm = targetCadence
        metronome.updateTargetSpm(targetCadence)

        // The cadence target comes from the prescription, not from the paused snapshot, which held
        // zero.
        val resumedSnapshot = currentTel.iwtSnapshot.copy(isPaused = false, targetMetronomeSpm = targetCadence)
        updateLiveTelemetry(resumedSnapshot, currentTel.latestKinematics, currentTel.latestHeartRate)
        persistCrashRecoverySnapshot(resumedSnapshot, currentTel.latestKinematics)
    }

    /**
     * Returns the session id once the save is done. Any failed read, version conflict or readback
     * mismatch throws instead, so a caller that gets a return value knows Room matched the
     * settlement.
     */
    internal suspend fun persistSettlementToRoomInternal(
        settlement: AuthoritativeWorkoutSettlement,
        isCurrentActiveSession: Boolean,
    ): String {
        // While the recorded snapshot result is a failure, each call throws here before reading or
        // writing Room.
        lastSnapshotPersistenceResult?.let { result ->
            if (result.isFailure) {
                throw result.exceptionOrNull() ?: IllegalStateException(
                    "Persistent snapshot store failed while committing frozen settlement ${settlement.sessionId}"
                )
            }
        }

        // A settlement with anomalies is logged as a conflict event and rejected, and nothing is
        // written anywhere.
        val anomalies = WorkoutSettlementUiAdapter.detectSettlementAnomalies(settlement)
        if (anomalies.isNotEmpty()) {
            val auditMessage = "INVALID_FROZEN_SETTLEMENT(${settlement.sessionId}): ${anomalies.joinToString("; ")}"
            WorkoutSettlementUiAdapter.recordReconciliationConflictEvent(
                WorkoutSettlementUiAdapter.ReconciliationConflictEvent(
                    sessionId = settlement.sessionId,
                    snapshotVersion = settlement.settledLedger.snapshotVersion,
                    sourceType = WorkoutSettlementUiAdapter.AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                    mismatchedFields = anomalies,
                    summary = auditMessage
                )
            )
            throw IllegalStateException(auditMessage)
        }

        val safeSessionId = settlement.sessionId
        // This is read before any write, because the same call later adds the id to
        // persistedSessionIds.
        val wasAlreadySaved = synchronized(stepDedupLock) {
            lastSavedSessionId == safeSessionId || safeSessionId in persistedSessionIds
        }

        // durationSec is the rounded activeDurationSec, raised to at least the elapsed time
        // clamped at zero. For example, 1799.6 and 1795 give 1800, while 0 and 1810 give 1810.
        val entity = WorkoutSessionEntity(
            sessionId = safeSessionId,
            startTimeUtc = settlement.startTimeUtcMs,
            totalDistanceMeters = settlement.totalDistanceMeters,
            effectiveFastWalkSeconds = settlement.finalSnapshot.effectiveFastWalkSeconds,
            elevationGainMeters = settlement.elevationGainMeters,
            caloriesKcal = settlement.settledLedger.totalEnergyKcal,
            prescriptionId = settlement.prescriptionId.ifBlank { activePrescription.prescriptionId },
            isSynced = false,
            totalSteps = settlement.totalAcceptedSteps,
            activeDurationSec = WorkoutSettlementUiAdapter.safeRoundToInt(settlement.settledLedger.activeDurationSec, 0)
                .coerceAtLeast(settlement.finalSnapshot.elapsedTotalSec.coerceAtLeast(0)),
            fatGrams = settlement.settledLedger.totalFatGrams,
            carbsGrams = settlement.settledLedger.totalCarbsGrams,
            banisterTrimp = settlement.settledLedger.cumulativeBanisterTrimp,
            snapshotVersion = settlement.settledLedger.snapshotVersion
        )

        // Live trajectory points fill in only when the settlement has none and this is the current
        // session. A past session with no points packs nothing.
        val packedTrajectoryChunks = TrajectoryChunkCodec.packPointsToChunks(
            sessionId = safeSessionId,
            points = settlement.recordedTrajectoryPoints.ifEmpty {
                if (isCurrentActiveSession) recordedWgs84Trajectory.toList() else emptyList()
            }
        )

        var verifiedEntity = entity

        // The block returns nothing and is run for its effects, which change verifiedEntity.
        workoutDao?.apply {
            // If the read fails, the settlement is kept in the snapshot store before the throw, so
            // it can be tried again instead of being lost.
            val existingSession: WorkoutSessionEntity? = try {
                getSessionById(safeSessionId)
            } catch (readErr: Throwable) {
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                throw IllegalStateException("ROOM_READ_SESSION_FAILED: aborted save for sessionId=$safeSessionId to prevent overwriting unread Room state: ${readErr.message}", readErr)
            }

            // When Room already matches, the session row is not rewritten. Chunks are inserted
            // only if the session has none stored yet.
            if (existingSession != null && WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(existingSession, settlement)) {
                if (packedTrajectoryChunks.isNotEmpty()) {
                    val existingChunks = try {
                        getTrajectoryChunksForSession(safeSessionId)
                    } catch (readErr: Throwable) {
                        lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                        throw IllegalStateException("ROOM_READ_TRAJECTORY_CHUNKS_FAILED: aborted chunk verification for sessionId=$safeSessionId: ${readErr.message}", readErr)
                    }
                    if (existingChunks.isEmpty()) {
                        insertTrajectoryChunks(packedTrajectoryChunks)
                    }
                }
            } else {
                // This branch covers a missing row or a row that differs. Existing chunks are read
                // here so their sync flags can be carried over.
                val existingChunks: List<TrajectoryChunkEntity> = if (existingSession != null) {
                    val conflicts = WorkoutSettlementUiAdapter.detectCrossStoreConflicts(settlement, existingSession)
                    val conflictAuditMessage = "CROSS_STORE_CONFLICT_DURING_PERSIST($safeSessionId): ${conflicts.joinToString("; ")}"
                    WorkoutSettlementUiAdapter.recordReconciliationConflictEvent(
                        WorkoutSettlementUiAdapter.ReconciliationConflictEvent(
                            sessionId = safeSessionId,
                            snapshotVersion = settlement.settledLedger.snapshotVersion,
                            sourceType = WorkoutSettlementUiAdapter.AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                            mismatchedFields = conflicts,
                            summary = conflictAuditMessage
                        )
                    )

                    // A Room row with a newer version wins. For example, Room at version 5 against
                    // a settlement at 4 caches the Room row and throws.
                    if (existingSession.snapshotVersion > entity.snapshotVersion) {
                        latestRoomSessionsRawCache[existingSession.sessionId] = existingSession
                        if (WorkoutSettlementUiAdapter.isValidAuthoritativeRoomEntity(existingSession)) {
                            latestVerifiedRoomSessionsCache[existingSession.sessionId] = existingSession
                        }
                        throw IllegalStateException(
                            "CROSS_STORE_VERSION_CONFLICT: frozen settlement snapshotVersion=${entity.snapshotVersion} < Room snapshotVersion=${existingSession.snapshotVersion} for sessionId=$safeSessionId"
                        )
                    }

                    // The chunks must be read before the replace. The error message names the
                    // risk: the REPLACE cascade would delete chunks that were never read.
                    try {
                        getTrajectoryChunksForSession(safeSessionId)
                    } catch (readErr: Throwable) {
                        lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                        throw IllegalStateException("ROOM_READ_TRAJECTORY_CHUNKS_FAILED: aborted save for sessionId=$safeSessionId to prevent REPLACE cascade from deleting existing trajectory chunks: ${readErr.message}", readErr)
                    }
                } else {
                    emptyList()
                }

                // The sync flag of an existing row is kept, so the rewrite does not mark an
                // already synced session for sync again.
                val sessionToSave = if (existingSession != null) {
                    entity.copy(isSynced = existingSession.isSynced)
                } else {
                    entity
                }

                // Sync flags are copied by index only when the counts are equal. With 3 existing
                // and 3 new chunks the flags carry over, but with 2 against 3 the new chunks keep
                // their own flags. If no chunks were packed, the existing ones are saved again.
                val remappedChunks = if (packedTrajectoryChunks.isNotEmpty() && existingChunks.size == packedTrajectoryChunks.size) {
                    packedTrajectoryChunks.mapIndexed { index, chunk ->
                        chunk.copy(isSynced = existingChunks[index].isSynced)
                    }
                } else if (packedTrajectoryChunks.isNotEmpty()) {
                    packedTrajectoryChunks
                } else {
                    existingChunks
                }

                // The session and its chunks are written in a single DAO call.
                saveCompletedWorkoutWithChunks(sessionToSave, remappedChunks)
            }

            // The row is read back so the caches hold what Room really stored, not the entity that
            // was built here.
            val afterWriteSession = try {
                getSessionById(safeSessionId)
            } catch (err: Throwable) {
                lastSnapshotPersistenceResult = snapshotStore.commitPendingFrozenSettlement(settlement)
                throw IllegalStateException("ROOM_READBACK_SESSION_FAILED: post-commit readback failed for sessionId=$safeSessionId: ${err.message}", err)
            }

            verifiedEntity = afterWriteSession
                ?: throw IllegalStateException("Room readback returned null after committing sessionId=$safeSessionId")

            if (!WorkoutSettlementUiAdapter.isRoomEntityMatchingSettlement(verifiedEntity, settlement)) {
                val verificationConflicts = WorkoutSettlementUiAdapter.detectCrossStoreConflicts(settlement, verifiedEntity)
                throw IllegalStateException(
                    "Room post-commit verification failed for sessionId=$safeSessionId: ${verificationConflicts.joinToString("; ")}"
                )
            }
        }

        // Both caches are filled only after verification, or straight away when there is no DAO.
        latestRoomSessionsRawCache[safeSessionId] = verifiedEntity
        latestVerifiedRoomSessionsCache[safeSessionId] = verifiedEntity

        // A failure here throws after Room has committed. The session is then left unmarked in
        // memory, and the pending snapshot is not removed.
        snapshotStore.removePendingFrozenSettlement(safeSessionId).fold(
            onSuccess = {},
            onFailure = { throwable ->
                throw throwable
                    ?: IllegalStateException("Failed to update persistent snapshot store after Room commit for $safeSessionId")
            }
        )

        // The active snapshot is cleared only for the current session, so saving a past session
        // leaves a live workout's snapshot in place.
        if (isCurrentActiveSession) {
            snapshotStore.clearActiveSessionSnapshot()
        }

        val persistedSettlement = settlement.copy(isPersistedToDatabase = true)

        // All the bookkeeping for a persisted session is updated under one lock, so a reader sees
        // either all of it or none of it.
        synchronized(stepDedupLock) {
            lastSavedSessionId = safeSessionId
            persistedSessionIds.add(safeSessionId)
            settledHistoryBySessionId[safeSessionId] = persistedSettlement
            pendingFrozenSettlementsById.remove(safeSessionId)
            if (pendingFrozenSettlement?.sessionId == safeSessionId) {
                pendingFrozenSettlement = persistedSettlement
            }
        }

        // A repeat save updates telemetry without recomputing weekly minutes and returns early. It
        // skips the weekly refresh, the badges and stopping the service.
        if (wasAlreadySaved) {
            if (isCurrentActiveSession || _liveTelemetry.value.sessionId == safeSessionId) {
                _liveTelemetry.value = _liveTelemetry.value.copy(
                    sessionId = safeSessionId,
                    iwtSnapshot = settlement.finalSnapshot,
                    latestMetabolicLedger = settlement.settledLedger,
                    totalAcceptedSteps = settlement.totalAcceptedSteps,
                    weeklyGoalMinutes = 0
                )
            }
            return safeSessionId
        }

        // Weekly seconds become rounded minutes. For example, 5430 s is 90.5, which rounds to 91.
        refreshPersistedWeeklyFastWalkSeconds()
        val totalWeeklyFastSec = persistedWeeklyFastWalkSeconds
        val reconciledWeeklyMinutes = (totalWeeklyFastSec / 60.0).roundToInt()

        // Telemetry changes only when it shows this session or the session is the active one.
        if (isCurrentActiveSession || _liveTelemetry.value.sessionId == safeSessionId) {
            _liveTelemetry.value = _liveTelemetry.value.copy(
                sessionId = safeSessionId,
                iwtSnapshot = settlement.finalSnapshot,
                weeklyEffectiveFastWalkMinutes = reconciledWeeklyMinutes,
                latestMetabolicLedger = settlement.settledLedger,
                totalAcceptedSteps = settlement.totalAcceptedSteps,
                weeklyGoalMinutes = 0
            )
        }

        // 无有效步数时按距离和基准步幅估算
        val safeSteps = settlement.totalAcceptedSteps.takeIf { it > 0 }
            ?: (entity.totalDistanceMeters / activePrescription.baselineStrideMeters)
                .roundToInt()
                .coerceAtLeast(0)

        // Failures in the router lookup or in badge evaluation are swallowed, so they never undo
        // or fail a save that has already committed. When no steps were accepted, 1500 m with a
        // 0.75 m stride gives 2000 steps.
        runCatching {
            val socialService = VeltaDorRouter.getService(ISocialStoreService::class)
            socialService.evaluateWorkoutBadges(
                totalSteps = safeSteps,
                consecutiveDays = 1,
                weeklyFastWalkMinutes = reconciledWeeklyMinutes
            )
        }

        // The foreground service is stopped only for the active session and only when a context
        // has been set.
        if (isCurrentActiveSession) {
            appContext?.let {
                WorkoutForegroundService.stopService(it)
            }
        }

        // The same id is returned on both the first-save path and the repeat path.
        return safeSessionId
    }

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
            withContext(NonCancellable) { discardWorkoutCleanup(this@WalkingEngineServiceImpl) }
        }

    /**
     * 设置节拍器静音，并将该偏好写入快照存储。
     */
    override fun setMetronomeMuted(muted: Boolean) {
        metronome.setMuted(muted)
        snapshotStore.putBoolean("pref_metronome_muted", muted)
    }

    /**
     * 开启或关闭节拍器的触觉震动。
     */
    fun setMetronomeHapticEnabled(enabled: Boolean) {
        metronome.setHapticEnabled(enabled)
    }

    fun setVoiceCoachingMode(enabled: Boolean) {
        isVoiceCoachingEnabled = enabled
        duckingRestoreJob?.cancel()
        duckingGenerationCounter.incrementAndGet()
        // Wrapped in runCatching so a failed service lookup or voice cancel never blocks the
        // volume restore below.
        runCatching {
            VeltaDorRouter.getService(IMediaVoiceService::class).cancelAllVoiceAndResetState()
        }
        // Restore full metronome volume unless an SOS alert or safety mute is holding it down
        if (activeSafetySosGeneration == 0L && !metronome.isSafetyMuted()) {
            metronome.setDuckingMultiplier(1.0f)
        }
    }

    /**
     * Haptics are switched on before firing, so the confirmation fires even if the user turned
     * haptics off, and they stay on afterwards.
     */
    fun triggerImmediateHapticConfirmation() {
        metronome.setHapticEnabled(true)
        metronome.triggerPhaseTransitionHaptic(true)
    }

    /**
     * The delta is added to the prescription's stored target for the current phase, not to live
     * cadence; e.g. slow target 100 with +50 gives 150, clamped to 145, and fast 170 with +10
     * gives 175. Returns the clamped value.
     */
    override fun adjustCurrentPhaseSpm(deltaSpm: Int): Int {
        val currentSnapshot = _liveTelemetry.value.iwtSnapshot
        val isSlowPhase = currentSnapshot.currentPhase == IwtPhaseType.SLOW_WALK

        // Slow and fast phases each have their own allowed cadence range
        val clampedSpm = if (isSlowPhase) {
            (activePrescription.slowTargetSpm + deltaSpm).coerceIn(70, 145)
        } else {
            (activePrescription.fastTargetSpm + deltaSpm).coerceIn(100, 175)
        }

        val updatedPrescription = if (isSlowPhase) {
            activePrescription.copy(slowTargetSpm = clampedSpm)
        } else {
            activePrescription.copy(fastTargetSpm = clampedSpm)
        }

        activePrescription = updatedPrescription
        latestClosedLoopTargetSpm = clampedSpm
        // The state machine keeps its own copy of the config, so it must receive every change to
        // activePrescription.
        stateMachine.updatePrescriptionConfigInPlace(activePrescription)

        // Only retune the metronome while a session is actively running
        if (!currentSnapshot.isPaused && currentSnapshot.isRunning && !isStoppingSession) {
            metronome.updateTargetSpm(clampedSpm)
        }

        val refinedSnapshot = currentSnapshot.copy(
            targetMetronomeSpm = clampedSpm
        )
        // Kinematics and heart rate are republished unchanged; only the base target cadence
        // changes.
        updateLiveTelemetry(refinedSnapshot, _liveTelemetry.value.latestKinematics, _liveTelemetry.value.latestHeartRate)

        return clampedSpm
    }

    /**
     * 获取当前生效的训练处方 (Workout Prescription)。
     */
    fun getActivePrescription(): IwtPrescriptionConfig {
        return activePrescription
    }

    /**
     * Checks run in order: a running workout is refused without explicit permission, then anything
     * but a curated template with the verified status is refused, then the config is sanitized and
     * validated. A validation exception becomes Result.failure through runCatching, and the
     * prescription is applied only on success.
     */
    fun applyVerifiedVideoPrescription(
        rx: StructuredVideoPrescription,
        allowDuringActiveWorkout: Boolean = false
    ): Result<IwtPrescriptionConfig> {
        if (_liveTelemetry.value.iwtSnapshot.isRunning && !allowDuringActiveWorkout) {
            return Result.failure(
                IllegalStateException("Cannot switch video prescription while workout is actively running without explicit confirmation.")
            )
        }
        if (!rx.isCuratedTemplate ||
            rx.verificationStatus != "VERIFIED_CURATED_TEMPLATE"
        ) {
            return Result.failure(
                IllegalArgumentException("Untrusted video prescription status: ${rx.verificationStatus}")
            )
        }

        return runCatching {
            rx.prescriptionConfig.sanitized().validateOrThrow().also { verifiedConfig ->
                updatePrescriptionInPlace(verifiedConfig)
            }
        }
    }

    /**
     * 动态热插拔更换当前用户的个性化训练处方 (In-Place Hot Swapping)
     */
    override fun updatePrescriptionInPlace(prescription: IwtPrescriptionConfig) {
        // Every stored prescription passes through sanitized(), including ones already sanitized
        // by applyVerifiedVideoPrescription.
        val sanitized = prescription.sanitized()
        this.activePrescription = sanitized
        stateMachine.updatePrescriptionConfigInPlace(sanitized)

        val currentSnapshot = _liveTelemetry.value.iwtSnapshot
        // Any phase other than SLOW_WALK takes the fast target.
        val newTargetSpm = if (currentSnapshot.currentPhase == IwtPhaseType.SLOW_WALK) {
            sanitized.slowTargetSpm
        } else {
            sanitized.fastTargetSpm
        }

        latestClosedLoopTargetSpm = newTargetSpm
        // The metronome is only retuned while running, not paused and not stopping
        if (!currentSnapshot.isPaused && currentSnapshot.isRunning && !isStoppingSession) {
            metronome.updateTargetSpm(newTargetSpm)
        }

        // Clamped at zero when elapsed time already exceeds the new total; e.g. 1800 s total after
        // 2000 s elapsed leaves 0.
        val updatedRemainingTotal = kotlin.math.max(0, sanitized.totalDurationSec - currentSnapshot.elapsedTotalSec)
        // baseTargetSpm is published as 0 while stopped or paused, even though
        // latestClosedLoopTargetSpm keeps the new target.
        val updatedSnapshot = currentSnapshot.copy(
            remainingTotalSec = updatedRemainingTotal,
            totalSets = sanitized.totalSets,
            targetMetronomeSpm = if (currentSnapshot.isRunning && !currentSnapshot.isPaused) newTargetSpm else 0
        )

        // Carry the new baseline stride into the latest kinematics point, if any
        val currentKinematics = _liveTelemetry.value.latestKinematics
        // When no kinematics point exists yet, it stays null.
        val updatedKinematics = currentKinematics?.copy(
            dynamicStrideMeters = sanitized.baselineStrideMeters
        )

        updateLiveTelemetry(updatedSnapshot, updatedKinematics, _liveTelemetry.value.latestHeartRate)
    }

    /**
     * 设置节拍器的闪避增益系数。
     */
    fun setMetronomeDuckingGain(duckingMultiplier: Float) {
        metronome.setDuckingMultiplier(duckingMultiplier)
    }

    /**
     * Estimates the oxygen cost of walking from cadence, stride and slope, maps it to an instant
     * HRR ratio against an age- and sex-based ceiling, and advances the Karvonen dual observer.
     */
    private fun updateEngineDualObserverState(
        nowElapsedMs: Long,
        cadenceSpm: Int,
        dynamicStrideMeters: Double,
        isSlowPhase: Boolean,
        isTrainingActive: Boolean
    ): Double {
        // Strides of 0.25 m or less are treated as unreliable and replaced by the prescribed baseline
        val strideMeters = dynamicStrideMeters.takeIf { it > 0.25 } ?: activePrescription.baselineStrideMeters
        // Cadence below 60 spm counts as standing, giving zero speed and the resting ratio below.
        val isWalking = isTrainingActive && cadenceSpm >= 60
        // Cadence times stride gives metres per minute; e.g. 110 spm with a 0.7 m stride yields 77
        // m/min.
        val speedMetersPerMin = (if (isWalking) cadenceSpm * strideMeters / 60.0 else 0.0) * 60.0
        // Downhill grades are clamped but add no cost, since only positive slope enters the
        // formula.
        val slope = latestSlopeGradientRatio.coerceIn(-0.15, 0.25)

        // Walking cost of 0.1 per m/min plus 1.8 for uphill grade, on top of a resting cost of 3.5
        val oxygenCost = (0.1 * speedMetersPerMin + (if (slope > 0.0) speedMetersPerMin * 1.8 * slope else 0.0)) *
            (if (cadenceSpm >= 115) 1.28 else 1.05) + 3.5

        val profile = resolveActivePhysiologyProfile()
        // Ceiling falls by 0.18 per year above 35 only; e.g. a 45-year-old male gets 43.5 − 1.8 =
        // 41.7, kept within 24 to 56.
        val oxygenCeiling = ((if (profile.isMale) 43.5 else 37.5) -
            (profile.age - 35).coerceAtLeast(0) * 0.18).coerceIn(24.0, 56.0)

        // Net cost over net ceiling, denominator at least 15; e.g. 15.36 / 38.2 ≈ 0.40, bounded to
        // 0.18–0.96. Not walking always yields 0.18.
        val instantHrr = if (isWalking) {
            ((oxygenCost - 3.5) / (oxygenCeiling - 3.5).coerceAtLeast(15.0)).coerceIn(0.18, 0.96)
        } else {
            0.18
        }

        // Feeds back the stored state and last update time, and passes the inverse of
        // isTrainingActive as the final flag.
        val (hrrState, updatedAtMs) = KarvonenHeartRateAnalyzer.stepSampleRateInvariantDualObserver(
            engineDualObserverHrrState,
            instantHrr,
            nowElapsedMs,
            lastObserverUpdateElapsedMs,
            isSlowPhase,
            !isTrainingActive
        )

        // Both fields must be saved together, since the next call measures elapsed time from
        // lastObserverUpdateElapsedMs.
        engineDualObserverHrrState = hrrState
        lastObserverUpdateElapsedMs = updatedAtMs
        return hrrState
    }

    /**
     * Returns the accepted step delta, the session step total, the fused point and a metabolic
     * snapshot. Only the active path passes non-zero steps to fusion.
     */
    fun ingestSensorFrameWithOutcome(
        timestampMs: Long,
        rawLatWgs84: Double?,
        rawLngWgs84: Double?,
        gpsHorizontalAccuracyMeters: Float?,
        barometerAltitudeMeters: Double?,
        headingDegrees: Double,
        stepsDelta: Int,
        cadenceSpm: Int,
        accelPeakToPeakMps2: Double,
        stepSource: StepEventSource,
        monotonicTimestampMs: Long,
        sequenceId: Long,
        cumulativeHardwareSessionSteps: Int?,
        sensorEventTimestampNs: Long,
        arrivalElapsedRealtimeMs: Long,
        rawStepCounterSinceBoot: Int?
    ): StepIngestOutcome {
        // Bundles the step-related inputs that resolveDeduplicatedStepDeltaLocked judges.
        val observation = StepObservation(
            stepSource,
            monotonicTimestampMs,
            sequenceId,
            stepsDelta,
            cadenceSpm,
            cumulativeHardwareSessionSteps = cumulativeHardwareSessionSteps,
            sensorEventTimestampNs = sensorEventTimestampNs,
            arrivalElapsedRealtimeMs = arrivalElapsedRealtimeMs,
            rawStepCounterSinceBoot = rawStepCounterSinceBoot
        )
        // Assigned inside the lock so the rest of the frame can use them after the lock is
        // released.
        val iwtSnapshot: IwtWorkoutSnapshot
        val countedAsActiveOp: Boolean
        val acceptedStepsDelta: Int
        val absorbedByBatchPrecredit: Boolean
        // One lock hold covers the running check, the in-flight increment and the dedup result, so
        // all three describe the same state.
        synchronized(stepDedupLock) {
            val telemetry = _liveTelemetry.value
            iwtSnapshot = telemetry.iwtSnapshot
            if (isStoppingSession || !iwtSnapshot.isRunning) {
                // Outside a running session the observation is only recorded for deduplication;
                // the frozen settlement (or the current state) is reported back unchanged.
                resolveDeduplicatedStepDeltaLocked(observation, false)
                val settledLedger = pendingFrozenSettlement?.settledLedger
                    ?: metabolicLedger.currentSnapshot()
                val totalSteps = pendingFrozenSettlement?.totalAcceptedSteps
                    ?: totalAcceptedSessionSteps
                // Fallback order is frozen settlement, then last telemetry point, then a
                // placeholder. For example, with no GPS and no barometer, the placeholder sits at
                // 0.0/0.0 with altitude 0.0, has BLIND_TUNNEL_PDR_ONLY confidence and carries the
                // engine's cumulative totals.
                val finalKinematics = pendingFrozenSettlement?.finalKinematics
                    ?: telemetry.latestKinematics
                    ?: FusedKinematicPoint(
                        timestampMs,
                        rawLatWgs84 ?: 0.0,
                        rawLngWgs84 ?: 0.0,
                        barometerAltitudeMeters ?: 0.0,
                        LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY,
                        0.0,
                        0,
                        activePrescription.baselineStrideMeters,
                        pdrEngine.getCumulativeDistanceMeters(),
                        pdrEngine.getCumulativeElevationGainMeters(),
                        pdrEngine.getCumulativeCaloriesKcal(),
                        0.0,
                        false
                    )
                // Zero accepted steps; the total still reflects the frozen or live count.
                return StepIngestOutcome(0, totalSteps, finalKinematics, settledLedger)
            }
            // At this point the session is running and not stopping, so this is true exactly when
            // the session is not paused.
            val isActive = iwtSnapshot.isRunning && !iwtSnapshot.isPaused && !isStoppingSession
            if (isActive) {
                // Paired with finishInFlightActiveOp in the finally block below; paused frames
                // never increment it.
                inFlightActiveOps++
            }
            countedAsActiveOp = isActive
            acceptedStepsDelta = resolveDeduplicatedStepDeltaLocked(observation, isActive)
            absorbedByBatchPrecredit = lastObservationAbsorbedByBatchPrecredit
        }

        if (!countedAsActiveOp) {
            // Paused session: refresh the sensor state without crediting steps or cadence.
            latestRawLatWgs84 = rawLatWgs84
            latestRawLngWgs84 = rawLngWgs84
            latestGpsAccuracyMeters = gpsHorizontalAccuracyMeters
            latestBarometerAltitudeMeters = barometerAltitudeMeters
            latestHeadingDegrees = headingDegrees
            latestAccelPeakToPeakMps2 = accelPeakToPeakMps2
            latestCadenceSpm = 0
            val stepEventElapsedMs = resolveUnifiedStepEventElapsedMs(sensorEventTimestampNs, monotonicTimestampMs)
            val isSlowPhase = iwtSnapshot.currentPhase == IwtPhaseType.SLOW_WALK
            val latestKinematics = _liveTelemetry.value.latestKinematics
            // Zero cadence and the false flag keep the paused frame from counting as walking in
            // the observer update.
            updateEngineDualObserverState(
                stepEventElapsedMs,
                0,
                latestKinematics?.dynamicStrideMeters ?: activePrescription.baselineStrideMeters,
                isSlowPhase,
                false
            )
            // Slow-walk phases use the lower factor.
            val phaseFactor = if (isSlowPhase) 0.48 else 0.74
            // Fusion with zero steps and zero cadence still moves position, altitude and heading
            // forward from the sensors.
            val point = synchronized(activePipelineLock) {
                pdrEngine.fuseSensorFrame(
                    timestampMs, rawLatWgs84, rawLngWgs84, gpsHorizontalAccuracyMeters, barometerAltitudeMeters,
                    headingDegrees, 0, 0, accelPeakToPeakMps2, phaseFactor, false
                )
            }
            val snapshot = metabolicLedger.currentSnapshot()
            val telemetry = _liveTelemetry.value
            // If a stop began while this frame was running, telemetry is left untouched, but the
            // fused point is still returned.
            if (!isStoppingSession) {
                _liveTelemetry.value = telemetry.copy(
                    latestKinematics = point,
                    latestMetabolicLedger = snapshot,
                    totalAcceptedSteps = totalAcceptedSessionSteps,
                    lastAcceptedStepsDelta = 0,
                    virtualObserverHrrRatio = engineDualObserverHrrState,
                    closedLoopTargetSpm = latestClosedLoopTargetSpm,
                    closedLoopAdjustmentDeltaSpm = latestClosedLoopDeltaSpm
                )
            }
            return StepIngestOutcome(0, totalAcceptedSessionSteps, point, snapshot)
        }

        // The finally block releases the in-flight count even when the hook or fusion throws.
        val outcome = try {
            if (acceptedStepsDelta > 0) {
                onAfterStepAcceptedBeforePdrCommitHook?.invoke()
            }
            synchronized(activePipelineLock) {
                latestRawLatWgs84 = rawLatWgs84
                latestRawLngWgs84 = rawLngWgs84
                latestGpsAccuracyMeters = gpsHorizontalAccuracyMeters
                latestBarometerAltitudeMeters = barometerAltitudeMeters
                latestHeadingDegrees = headingDegrees
                latestAccelPeakToPeakMps2 = accelPeakToPeakMps2
                // Examples: stepsDelta 3 fully rejected as a duplicate keeps the old cadence;
                // stepsDelta 0 takes the reported cadence; accepted or absorbed steps take the
                // reported cadence and stamp lastActiveStepEpochMs.
                if (acceptedStepsDelta <= 0 && !absorbedByBatchPrecredit) {
                    if (stepsDelta == 0) {
                        latestCadenceSpm = cadenceSpm
                    }
                } else {
                    lastActiveStepEpochMs = timestampMs
                    latestCadenceSpm = cadenceSpm
                }
                val stepEventElapsedMs = resolveUnifiedStepEventElapsedMs(sensorEventTimestampNs, monotonicTimestampMs)
                val isSlowPhase = iwtSnapshot.currentPhase == IwtPhaseType.SLOW_WALK
                val latestKinematics = _liveTelemetry.value.latestKinematics
                val dynamicStrideMeters = latestKinematics?.dynamicStrideMeters
                    ?: activePrescription.baselineStrideMeters
                // Uses the cadence just settled above, so a rejected duplicate does not reset the
                // observer's cadence.
                updateEngineDualObserverState(stepEventElapsedMs, latestCadenceSpm, dynamicStrideMeters, isSlowPhase, true)
                val phaseFactor = if (isSlowPhase) 0.48 else 0.74
                val point = pdrEngine.fuseSensorFrame(
                    timestampMs, rawLatWgs84, rawLngWgs84, gpsHorizontalAccuracyMeters, barometerAltitudeMeters,
                    headingDegrees, acceptedStepsDelta, latestCadenceSpm, accelPeakToPeakMps2, phaseFactor, true
                )
                if (barometerAltitudeMeters != null) {
                    // Gradient is measured between anchors at least 1.5 m of travel apart and clamped to -18 %..+25 %.
                    val anchorAltitude = lastSlopeAnchorAltitudeM
                    val distanceSinceAnchor = point.cumulativeDistanceMeters - lastSlopeAnchorDistanceM
                    // The first barometer reading only sets the anchor; no gradient is produced
                    // until 1.5 m of travel has been added.
                    if (anchorAltitude == null) {
                        lastSlopeAnchorAltitudeM = barometerAltitudeMeters
                        lastSlopeAnchorDistanceM = point.cumulativeDistanceMeters
                    } else if (distanceSinceAnchor >= 1.5) {
                        // Example: anchor at 100.0 m altitude and 20.0 m distance; a frame at
                        // 100.3 m and 22.0 m gives 0.3 / 2.0 = 0.15. A 1.0 m rise over the same
                        // 2.0 m gives 0.5, which is clamped to 0.25.
                        latestSlopeGradientRatio =
                            ((barometerAltitudeMeters - anchorAltitude) / distanceSinceAnchor).coerceIn(-0.18, 0.25)
                        lastSlopeAnchorAltitudeM = barometerAltitudeMeters
                        lastSlopeAnchorDistanceM = point.cumulativeDistanceMeters
                    }
                }
                if (point.lastFrameCaloriesDeltaKcal > 0.0) {
                    // Nested inside activePipelineLock, which fixes the lock order as pipeline
                    // lock first, then dedup lock.
                    synchronized(stepDedupLock) {
                        pendingSliceKinematicEnergyKcal += point.lastFrameCaloriesDeltaKcal.coerceAtLeast(0.0)
                    }
                }
                if (acceptedStepsDelta > 0 || point.hasValidOrigin) {
                    recordedWgs84Trajectory.add(point)
                }
                val snapshot = metabolicLedger.currentSnapshot()
                val telemetry = _liveTelemetry.value
                // Publishes this frame's accepted delta alongside the running total, so observers
                // can tell a new step from a frame with no steps.
                _liveTelemetry.value = telemetry.copy(
                    latestKinematics = point,
                    latestMetabolicLedger = snapshot,
                    totalAcceptedSteps = totalAcceptedSessionSteps,
                    lastAcceptedStepsDelta = acceptedStepsDelta,
                    virtualObserverHrrRatio = engineDualObserverHrrState,
                    closedLoopTargetSpm = latestClosedLoopTargetSpm,
                    closedLoopAdjustmentDeltaSpm = latestClosedLoopDeltaSpm
                )
                // The value of the synchronized block, and so of the try, becomes the method's
                // outcome.
                StepIngestOutcome(acceptedStepsDelta, totalAcceptedSessionSteps, point, snapshot)
            }
        } finally {
            finishInFlightActiveOp()
        }
        return outcome
    }

    /**
     * Defaults are evaluated at call time from the latest stored sensor values. A call with no
     * arguments therefore fuses the last known sensor state with zero steps.
     * arrivalElapsedRealtimeMs defaults to whatever monotonicTimestampMs resolved to, and only the
     * kinematic point is returned.
     */
    fun ingestRawSensorFrame(
        timestampMs: Long = System.currentTimeMillis(),
        rawLatWgs84: Double? = latestRawLatWgs84,
        rawLngWgs84: Double? = latestRawLngWgs84,
        gpsHorizontalAccuracyMeters: Float? = latestGpsAccuracyMeters,
        barometerAltitudeMeters: Double? = latestBarometerAltitudeMeters,
        headingDegrees: Double = latestHeadingDegrees,
        stepsDelta: Int = 0,
        cadenceSpm: Int = latestCadenceSpm,
        accelPeakToPeakMps2: Double = latestAccelPeakToPeakMps2,
        stepSource: StepEventSource = StepEventSource.HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE,
        monotonicTimestampMs: Long = safeElapsedRealtimeMs(),
        sequenceId: Long = 0L,
        cumulativeHardwareSessionSteps: Int? = null,
        sensorEventTimestampNs: Long = 0L,
        arrivalElapsedRealtimeMs: Long = monotonicTimestampMs,
        rawStepCounterSinceBoot: Int? = null
    ): FusedKinematicPoint {
        return ingestSensorFrameWithOutcome(
            timestampMs = timestampMs,
            rawLatWgs84 = rawLatWgs84,
            rawLngWgs84 = rawLngWgs84,
            gpsHorizontalAccuracyMeters = gpsHorizontalAccuracyMeters,
            barometerAltitudeMeters = barometerAltitudeMeters,
            headingDegrees = headingDegrees,
            stepsDelta = stepsDelta,
            cadenceSpm = cadenceSpm,
            accelPeakToPeakMps2 = accelPeakToPeakMps2,
            stepSource = stepSource,
            monotonicTimestampMs = monotonicTimestampMs,
            sequenceId = sequenceId,
            cumulativeHardwareSessionSteps = cumulativeHardwareSessionSteps,
            sensorEventTimestampNs = sensorEventTimestampNs,
            arrivalElapsedRealtimeMs = arrivalElapsedRealtimeMs,
            rawStepCounterSinceBoot = rawStepCounterSinceBoot
        ).kinematics
    }

    /**
     * Feeds the analyzer, mirrors its result into telemetry and returns it, with zeroed fields for
     * a reading of zero or less.
     */
    fun ingestRawHeartRateSample(
        rawBpm: Int,
        timestampMs: Long = System.currentTimeMillis(),
        isSimulated: Boolean = false
    ): HeartRateEvaluation {
        // A non-positive reading still passes through the analyzer, then clears the
        // heart-rate telemetry and returns a zeroed evaluation.
        val evaluation = heartRateAnalyzer.processSample(rawBpm, timestampMs, isSimulated)
        if (rawBpm <= 0) {
            // Clears the hardware sample time so later reads see no recent real sample.
            lastHrSampleEpochMs = 0L
            val telemetry = _liveTelemetry.value
            _liveTelemetry.value = telemetry.copy(latestHeartRate = null)
            return evaluation.copy(
                rawBpm = 0,
                filteredBpm = 0,
                hrrIntensityRatio = 0.0,
                isIwtFastWalkQualified = false,
                isSafetyAlertTriggered = false
            )
        }
        // Simulated samples update telemetry but not lastHrSampleEpochMs, so that timestamp tracks
        // only hardware readings.
        if (!isSimulated) {
            lastHrSampleEpochMs = timestampMs
        }
        val telemetry = _liveTelemetry.value
        _liveTelemetry.value = telemetry.copy(latestHeartRate = evaluation)
        // A safety alert raises audio at the highest, life-safety priority after the evaluation
        // has been published.
        if (evaluation.isSafetyAlertTriggered) {
            dispatchAudioPriorityAndDucking(
                priority = AudioPriorityLevel.P0_LIFE_SAFETY_SOS,
                cue = PostureCueTrigger.HEART_RATE_DANGER
            )
        }
        return evaluation
    }

    /**
     * Returns true when a frozen settlement was restored, when the same session is already running
     * with at least the persisted progress, or when a running bundle was resumed. It returns false
     * when nothing is found or the bundle is not running.
     */
    suspend fun restoreFromCrashIfPresent(): Boolean {
        stateMutex.withLock {
            val persistedMap = snapshotStore.restoreAllPendingFrozenSettlements()
            if (persistedMap.isNotEmpty()) {
                synchronized(stepDedupLock) {
                    persistedMap.forEach { settlement ->
                        if (!settlement.isPersistedToDatabase && !persistedSessionIds.contains(settlement.sessionId)) {
                            pendingFrozenSettlementsById[settlement.sessionId] = settlement
                        }
                    }
                }
            }

            // A pending frozen settlement is not restored while an unfinished crash recovery session is present.
            val hasActiveCrashRecoverySession = snapshotStore.hasUnfinishedWorkoutSession()

            // Select the newest settlement not yet persisted to the database.
            val selectedSettlement = persistedMap.lastOrNull { !it.isPersistedToDatabase }
                ?: snapshotStore.restorePendingFrozenSettlement()

            // The check on isPersistedToDatabase runs again because the fallback settlement never
            // went through the filter above.
            if (!hasActiveCrashRecoverySession && selectedSettlement != null && !selectedSettlement.isPersistedToDatabase) {
                synchronized(stepDedupLock) {
                    activeSessionId = selectedSettlement.sessionId
                    sessionStartTimeUtcMs = selectedSettlement.startTimeUtcMs
                    isStoppingSession = true
                    pendingFrozenSettlement = selectedSettlement
                    pendingFrozenSettlementsById[selectedSettlement.sessionId] = selectedSettlement
                    totalAcceptedSessionSteps = selectedSettlement.totalAcceptedSteps
                    acceptedStepsAtLastCounterSync = selectedSettlement.totalAcceptedSteps
                    singleStepsAcceptedSinceLastBatchSync = 0
                    unmatchedBatchPrecreditSteps = 0
                    pendingBatchPrecreditIntervals.clear()
                    unreconciledSingleStepSlices.clear()
                    pendingSliceKinematicEnergyKcal = 0.0
                    lastAcceptedStepDelta = 0
                }

                // Restore the live session UI values from the frozen settlement.
                metabolicLedger.restoreFromSnapshot(selectedSettlement.settledLedger)
                // max keeps the generator from moving backwards when it has already gone past the
                // settlement's ids. For example, a current value of 40 against a stored 25 stays
                // at 40.
                ledgerEventSeqGenerator.set(max(ledgerEventSeqGenerator.get(), selectedSettlement.settledLedger.lastEventSeqId))
                timeSliceSeqGenerator.set(max(timeSliceSeqGenerator.get(), selectedSettlement.settledLedger.lastTimeSliceSeqId))

                // The trajectory is replaced, not extended, so points from an earlier session are
                // not mixed into the settlement's route.
                recordedWgs84Trajectory.clear()
                recordedWgs84Trajectory.addAll(selectedSettlement.recordedTrajectoryPoints)

                _liveTelemetry.value = _liveTelemetry.value.copy(
                    sessionId = selectedSettlement.sessionId,
                    iwtSnapshot = selectedSettlement.finalSnapshot,
                    latestKinematics = selectedSettlement.finalKinematics,
                    latestMetabolicLedger = selectedSettlement.settledLedger,
                    totalAcceptedSteps = selectedSettlement.totalAcceptedSteps,
                    lastAcceptedStepsDelta = 0
                )
                return true
            }

            // Reached when no frozen settlement qualified, or when an unfinished session takes
            // priority over one.
            if (!snapshotStore.hasUnfinishedWorkoutSession()) return false
            val bundle = snapshotStore.restoreCrashRecoveryBundle() ?: return false
            if (!bundle.latestIwtSnapshot.isRunning) return false

            // The distance comes from the PDR recovery state, then the last kinematic point, and
            // then defaults to 0.0. It is used only for the progress comparison below.
            val bundleDistance = bundle.pdrRecoveryState?.totalDistanceMeters
                ?: bundle.latestKinematicPoint?.cumulativeDistanceMeters
                ?: 0.0

            // Already running the same session with at least the persisted progress: nothing to restore.
            if (
                _liveTelemetry.value.iwtSnapshot.isRunning &&
                (activeSessionId == bundle.sessionId &&
                    totalAcceptedSessionSteps >= bundle.acceptedSessionSteps &&
                    pdrEngine.getCumulativeDistanceMeters() >= bundleDistance &&
                    metabolicLedger.currentSnapshot().totalEnergyKcal >= (bundle.latestMetabolicLedger?.totalEnergyKcal ?: 0.0))
            ) {
                // Returns early without touching any state, so a live session is not rolled back
                // to an older snapshot.
                return true
            }

            activeSessionId = bundle.sessionId
            sessionStartTimeUtcMs = bundle.startTimeUtcMs
            activePrescription = bundle.prescription.sanitized()
            isStoppingSession = false
            pendingFrozenSettlement = null

            // The machine is rebuilt from the sanitized prescription before its snapshot is
            // applied, so the restored phase and set are read against the same settings that are
            // now active.
            stateMachine = JapaneseIntervalWalkingStateMachine(activePrescription).also { machine ->
                machine.restoreFromSnapshot(bundle.latestIwtSnapshot)
            }

            pdrEngine.restoreFromRecoveryState(bundle.pdrRecoveryState, bundle.latestKinematicPoint)

            val persistedLedger = bundle.latestMetabolicLedger
            if (persistedLedger != null) {
                metabolicLedger.restoreFromSnapshot(persistedLedger)
                ledgerEventSeqGenerator.set(max(ledgerEventSeqGenerator.get(), persistedLedger.lastEventSeqId))
                timeSliceSeqGenerator.set(max(timeSliceSeqGenerator.get(), persistedLedger.lastTimeSliceSeqId))
            } else if (pdrEngine.getCumulativeCaloriesKcal() > 0.0) {
                val restoredPhaseIsSlow = bundle.latestIwtSnapshot.currentPhase == IwtPhaseType.SLOW_WALK
                metabolicLedger.syncPositiveKinematicFloor(
                    minimumTotalEnergyKcal = pdrEngine.getCumulativeCaloriesKcal(),
                    liveIntensityRatio = if (restoredPhaseIsSlow) 0.45 else 0.74,
                    isSlowRecoveryPhase = restoredPhaseIsSlow,
                    completedFastIntervals = (bundle.latestIwtSnapshot.currentSetIndex - 1).coerceAtLeast(0),
                    eventSeqId = ledgerEventSeqGenerator.incrementAndGet()
                )
            }

            synchronized(stepDedupLock) {
                // Without persisted steps, estimate them from the restored distance and stride length.
                totalAcceptedSessionSteps = max(
                    totalAcceptedSessionSteps,
                    bundle.acceptedSessionSteps.takeIf { it > 0 }
                        ?: (pdrEngine.getCumulativeDistanceMeters() / activePrescription.baselineStrideMeters.coerceAtLeast(0.5)).roundToInt().coerceAtLeast(0)
                )
                acceptedStepsAtLastCounterSync = totalAcceptedSessionSteps
                singleStepsAcceptedSinceLastBatchSync = 0
                unmatchedBatchPrecreditSteps = 0
                pendingSliceKinematicEnergyKcal = 0.0
                lastAcceptedStepDelta = 0
            }

            // Example: a distance of 1234.567 m is rounded to 1234.57, elevation to one decimal,
            // and speed is set to zero because the walker is not known to be moving at restore.
            val restoredKinematics = bundle.latestKinematicPoint?.copy(
                cumulativeDistanceMeters = (pdrEngine.getCumulativeDistanceMeters() * 100.0).roundToInt() / 100.0,
                cumulativeElevationGainMeters = (pdrEngine.getCumulativeElevationGainMeters() * 10.0).roundToInt() / 10.0,
                cumulativeCaloriesKcal = (pdrEngine.getCumulativeCaloriesKcal() * 100.0).roundToInt() / 100.0,
                instantaneousSpeedMps = 0.0
            )

            if (restoredKinematics != null) {
                // A point is added only if its timestamp differs from the last one, so repeated
                // restores do not append the same point twice.
                if (recordedWgs84Trajectory.isEmpty() || recordedWgs84Trajectory.last().timestampMs != restoredKinematics.timestampMs) {
                    recordedWgs84Trajectory.add(restoredKinematics)
                }
            }

            latestClosedLoopTargetSpm = bundle.latestIwtSnapshot.targetMetronomeSpm
            lastObservedSegmentKey = bundle.latestIwtSnapshot.segmentKey
            refreshPersistedWeeklyFastWalkSeconds()

            updateLiveTelemetry(bundle.latestIwtSnapshot, restoredKinematics, _liveTelemetry.value.latestHeartRate)
            // Without a context, only the metronome's target tempo is updated. Nothing is started
            // or subscribed.
            if (context != null) {
                // A paused snapshot keeps the metronome silent. The streams and loop still start,
                // so that resuming works.
                if (!bundle.latestIwtSnapshot.isPaused) {
                    metronome.start(bundle.latestIwtSnapshot.targetMetronomeSpm)
                }
                subscribeExternalTelemetryStreams()
                startOneSecondEngineLoop()
            } else {
                metronome.updateTargetSpm(bundle.latestIwtSnapshot.targetMetronomeSpm)
            }
            return true
        }
    }

    /**
     * Runs outside stateMutex. It first pushes any pending slice energy into the ledger using the
     * last HRR observer value, then persists the current telemetry snapshot and kinematics.
     */
    fun commitRecoverySnapshotNow() {
        flushPendingSliceKinematicEnergyToLedgerLocked(
            instantaneousHrrFraction = engineDualObserverHrrState
        )

        // The snapshot is read once, so the IWT snapshot and kinematics that are persisted come
        // from the same telemetry value.
        val currentTele = _liveTelemetry.value
        persistCrashRecoverySnapshot(
            snapshot = currentTele.iwtSnapshot,
            kinematics = currentTele.latestKinematics
        )
    }

    /**
     * 推进一秒引擎状态并返回最新遥测
     */
    fun stepAuthoritativeOneSecondTick(
        nowMs: Long,
        nowElapsedRealtimeMs: Long
    ): LiveWorkoutTelemetry {
        // The gate check and the counter increment happen under one lock, so a stop that checks
        // the counter cannot miss a tick that has already passed the gate.
        val currentSnapshot = synchronized(stepDedupLock) {
            val snap = _liveTelemetry.value.iwtSnapshot
            // This early return sits before the try block, so a skipped tick never reaches
            // finishInFlightActiveOp and the counter stays balanced.
            if (!snap.isRunning || snap.isPaused || isStoppingSession) return _liveTelemetry.value
            inFlightActiveOps++
            snap
        }

        // From here on, every exit path, including the return inside the pipeline lock, runs the
        // finally block and releases the in-flight op.
        try {
            // 1. 超过 5.5 秒无活跃步则步频归零
            if (lastActiveStepEpochMs == 0L || (nowMs - lastActiveStepEpochMs) > 5500L) {
                latestCadenceSpm = 0
            }

            // 2. 在 activePipelineLock 内融合传感器帧，原点有效的点记入轨迹
            val kinematics = synchronized(activePipelineLock) {
                // The phase factor follows the phase from the start of the tick, before the
                // state machine advances: 0.48 for slow walk and 0.74 otherwise.
                val phaseFactor = if (currentSnapshot.currentPhase == IwtPhaseType.SLOW_WALK) 0.48 else 0.74
                val fusedPoint = pdrEngine.fuseSensorFrame(
                    timestampMs = nowMs,
                    rawLatWgs84 = latestRawLatWgs84,
                    rawLngWgs84 = latestRawLngWgs84,
                    gpsHorizontalAccuracyMeters = latestGpsAccuracyMeters,
                    barometerAltitudeMeters = latestBarometerAltitudeMeters,
                    headingDegrees = latestHeadingDegrees,
                    stepsDelta = 0,
                    cadenceSpm = latestCadenceSpm,
                    accelPeakToPeakMps2 = latestAccelPeakToPeakMps2,
                    heartRateIntensityRatio = phaseFactor,
                    isTrainingActive = true
                )
                // Only points with a valid origin enter the trajectory. The copy-on-write list
                // lets readers iterate while ticks append.
                if (fusedPoint.hasValidOrigin) recordedWgs84Trajectory.add(fusedPoint)
                fusedPoint
            }

            // 3. 心率有效性判定：非模拟、有读数且最近样本在 12 秒内
            val latestHeartRate = _liveTelemetry.value.latestHeartRate
            // The sample age must fall within 0..12000 ms inclusive. A sample stamped later than
            // nowMs gives a negative age and counts as inactive.
            val isHeartRateActive = latestHeartRate != null && !latestHeartRate.isSimulated && latestHeartRate.rawBpm > 0 && lastHrSampleEpochMs > 0 && (nowMs - lastHrSampleEpochMs) in 0L..MAX_FRESH_HR_SAMPLE_AGE_MS

            // 4. 状态机推进一秒：步频 ≥60 时使用动态步幅（不超过 0.25m 时退回基准步幅）
            var activeSnapshot = stateMachine.tickOneSecond(
                actualCadenceSpm = latestCadenceSpm,
                actualStrideMeters = if (latestCadenceSpm >= 60) kinematics.dynamicStrideMeters.takeIf { it > 0.25 } ?: activePrescription.baselineStrideMeters else 0.0,
                isHrQualified = isHeartRateActive && latestHeartRate?.isIwtFastWalkQualified == true,
                isHrSafetyAlert = isHeartRateActive && latestHeartRate?.isSafetyAlertTriggered == true,
                isHrConnected = isHeartRateActive
            )

            // From here on, the phase comes from the state machine's new snapshot, which can
            // differ from the phase used for the stride baseline above.
            val isSlowPhaseForPd = activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK
            // 分段切换后重置闭环步频的冷却起点与差额
            if (activeSnapshot.segmentKey != lastObservedSegmentKey) {
                // On a segment change, the cooldown restarts from now and the delta resets. The
                // first retune in a new segment therefore waits the full 12 s.
                lastObservedSegmentKey = activeSnapshot.segmentKey
                lastClosedLoopSpmAdjustElapsedMs = nowElapsedRealtimeMs
                latestClosedLoopDeltaSpm = 0
            }
            // The observer is updated on every running tick, whether or not heart rate is active.
            // Its result feeds only the closed-loop solver below.
            val observerHrrRatio = updateEngineDualObserverState(
                nowElapsedMs = nowElapsedRealtimeMs,
                cadenceSpm = latestCadenceSpm,
                dynamicStrideMeters = kinematics.dynamicStrideMeters,
                isSlowPhase = isSlowPhaseForPd,
                isTrainingActive = true
            )

            // 5. 无有效心率时的闭环步频调整
            val physiology = resolveActivePhysiologyProfile()
            // 强度比区间取自用户生理画像
            if (!isHeartRateActive && latestCadenceSpm >= 65 && (activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK || activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK)) {
                // The intensity-ratio band comes from the physiology profile and depends on the
                // post-tick phase.
                val minRatio = if (isSlowPhaseForPd) physiology.targetSlowMinRatio else physiology.targetFastMinRatio
                val maxRatio = if (isSlowPhaseForPd) physiology.targetSlowMaxRatio else physiology.targetFastMaxRatio

                // 按当前相位的处方步频求步频上下界
                val physicalMinSpm = if (isSlowPhaseForPd) (activePrescription.slowTargetSpm - 14).coerceIn(76, 102) else (activePrescription.fastTargetSpm - 14).coerceIn(104, 132)
                val physicalMaxSpm = if (isSlowPhaseForPd) (activePrescription.slowTargetSpm + 10).coerceIn(94, 118) else (activePrescription.fastTargetSpm + 18).coerceIn(126, 176)

                // 坡度修正：上坡 ≥2.5% 按坡度降步频（-1..-5），快走时下坡 ≤-3% 则 +1
                val terrainFeedforwardSpm = when {
                    // Example: slope 0.06 gives 2.1, rounded to 2, so the correction is -2. Slope
                    // 0.025 gives 0.875, rounded to 1, so -1. Slope 0.2 gives 7, clamped to -5.
                    latestSlopeGradientRatio >= 0.025 -> (-(latestSlopeGradientRatio * 35).roundToInt()).coerceIn(-5, -1)
                    latestSlopeGradientRatio <= -0.03 && !isSlowPhaseForPd -> 1
                    else -> 0
                }

                // 步幅反馈：目标步幅与实时动态步幅之差
                val targetBaselineStride = if (isSlowPhaseForPd) activePrescription.baselineStrideMeters else (activePrescription.baselineStrideMeters + activePrescription.targetFastStrideGainMeters)
                // Example: a baseline of 0.70 m plus a fast gain of 0.08 m gives 0.78 m. Against a
                // live stride of 0.72 m, the delta is 0.06, so the fast-walk weight is +2.
                val livePdrDeltaStride = targetBaselineStride - kinematics.dynamicStrideMeters
                val strideFeedbackWeight = when {
                    !isSlowPhaseForPd && livePdrDeltaStride >= 0.035 -> 2 // 快走步幅比目标短 0.035m 以上 -> +2
                    !isSlowPhaseForPd && livePdrDeltaStride <= -0.045 -> -1 // 快走步幅比目标长 0.045m 以上 -> -1
                    else -> 0 // 慢走或步幅接近目标时不调整
                }

                // The stage type is looked up at the snapshot's total elapsed seconds, so the
                // solver knows about warm-up and cool-down.
                val currentSegmentKey = stateMachine.resolveSegmentKeyAt(activeSnapshot.elapsedTotalSec)
                val solution = KarvonenHeartRateAnalyzer.solveNoBleTargetCadenceFromObserver(
                    currentTargetSpm = activeSnapshot.targetMetronomeSpm,
                    observerHrrRatio = observerHrrRatio,
                    segMinRatio = minRatio,
                    segMaxRatio = maxRatio,
                    isSlowPhase = isSlowPhaseForPd,
                    isWarmUpStage = currentSegmentKey.stageType == IwtSegmentStageType.WARM_UP,
                    isCoolDownStage = currentSegmentKey.stageType == IwtSegmentStageType.COOL_DOWN,
                    phaseElapsedSec = activeSnapshot.phaseElapsedSec,
                    stageBasePlanSpm = if (isSlowPhaseForPd) activePrescription.slowTargetSpm else activePrescription.fastTargetSpm,
                    activeStageMinSpm = physicalMinSpm,
                    activeStageMaxSpm = physicalMaxSpm,
                    terrainFeedforwardSpm = terrainFeedforwardSpm,
                    strideCouplingSpm = strideFeedbackWeight,
                    fatigueDampingSpm = 0
                )

                val (deltaSpm, promotedSpm) = solution
                // Example: after an adjustment at 30_000 ms elapsed, the next one is allowed from
                // 42_000 ms.
                val cooldownPassed = lastClosedLoopSpmAdjustElapsedMs == 0L || (nowElapsedRealtimeMs - lastClosedLoopSpmAdjustElapsedMs) >= 12_000L

                // 冷却期满且有调整量时，写回处方与快照的目标步频
                if (deltaSpm != 0 && cooldownPassed) {
                    lastClosedLoopSpmAdjustElapsedMs = nowElapsedRealtimeMs
                    latestClosedLoopDeltaSpm = deltaSpm
                    latestClosedLoopTargetSpm = promotedSpm
                    // The promoted cadence replaces the phase's target in the prescription and in
                    // the state machine. Later segments of the same phase start from it.
                    val updatedRx = if (isSlowPhaseForPd) activePrescription.copy(slowTargetSpm = promotedSpm) else activePrescription.copy(fastTargetSpm = promotedSpm)
                    activePrescription = updatedRx
                    stateMachine.updatePrescriptionConfigInPlace(updatedRx)
                    // The snapshot is patched as well, so the metronome and telemetry pick up the
                    // new target on this tick rather than the next.
                    activeSnapshot = activeSnapshot.copy(targetMetronomeSpm = promotedSpm)
                } else {
                    // When the cooldown blocks a change, the last delta is kept and only the
                    // reported target follows the snapshot.
                    latestClosedLoopTargetSpm = activeSnapshot.targetMetronomeSpm
                }
            } else {
                // 心率有效、步频不足或不在快慢走阶段时不做闭环调整
                latestClosedLoopTargetSpm = activeSnapshot.targetMetronomeSpm
                latestClosedLoopDeltaSpm = 0
            }

            // 6. 在 stepDedupLock 内取出待积分的动能
            val pendingKcal = synchronized(stepDedupLock) { drainPendingSliceKinematicEnergyLocked() }

            // Runs between the drain and the ledger write, outside both locks.
            onAfterDrainPendingBeforeLedgerIntegrateHook?.invoke()
            // 7. 代谢积分：心率有效时用 HRR 强度比，否则按相位取默认值
            val liveIntensityRatio = when {
                // Passed as the HRR intensity ratio. Without usable heart rate, it defaults to
                // 0.74 in fast walk and 0.48 otherwise.
                isHeartRateActive && latestHeartRate != null -> latestHeartRate.hrrIntensityRatio
                activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK -> 0.74
                else -> 0.48
            }

            // 慢走阶段按已完成组数（当前组序号减一，不小于 0）计
            val effectiveSetIndex = if (activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK) {
                (activeSnapshot.currentSetIndex - 1).coerceAtLeast(0)
            } else {
                activeSnapshot.currentSetIndex
            }

            // The ledger write, the cues, the telemetry update and the crash snapshot all happen
            // under one pipeline lock, so no other fusion call can interleave with them.
            synchronized(activePipelineLock) {
                metabolicLedger.integrateActiveSlice(
                dtActiveSec = 1.0,
                kinematicDeltaEnergyKcal = pendingKcal,
                liveIntensityRatio = liveIntensityRatio,
                isSlowRecoveryPhase = (activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK),
                completedFastIntervals = effectiveSetIndex,
                userWeightKg = physiology.weightKg,
                userAgeYears = physiology.age,
                userIsMale = physiology.isMale,
                hasValidFreshHr = isHeartRateActive,
                liveHrBpm = if (isHeartRateActive && latestHeartRate != null) latestHeartRate.filteredBpm else 0,
                isActuallyWalking = latestCadenceSpm >= 60,
                isTrainingActive = true,
                timeSliceSeqId = timeSliceSeqGenerator.incrementAndGet()
                )

                // 8. 同步节拍器目标步频、倒计时提示音与相位切换震动
                metronome.updateTargetSpm(activeSnapshot.targetMetronomeSpm)
                // A countdown beep fires only on ticks where the snapshot carries a countdown
                // second.
                activeSnapshot.countdownBeepSecond?.let { metronome.triggerCountdownBeep(it) }
                // The comparison is against the snapshot taken at the tick's gate. The haptic
                // therefore fires once, on the tick where the segment changes into a fast or slow
                // phase.
                if (activeSnapshot.segmentKey != currentSnapshot.segmentKey &&
                    (activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK || activeSnapshot.currentPhase == IwtPhaseType.SLOW_WALK)) {
                    metronome.triggerPhaseTransitionHaptic(activeSnapshot.currentPhase == IwtPhaseType.FAST_WALK)
                }

                // 9. 姿态提示按优先级分派音频
                activeSnapshot.activePostureCue?.let { triggeredCue ->
                    val priority = when (triggeredCue) {
                        // Danger cues get the highest priority and phase switches come next. Every
                        // correction or notice cue shares the lowest priority.
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.HEART_RATE_DANGER -> AudioPriorityLevel.P0_LIFE_SAFETY_SOS
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.PHASE_SWITCH_TO_FAST, com.veltador.core.algorithm.iwt.PostureCueTrigger.PHASE_SWITCH_TO_SLOW -> AudioPriorityLevel.P1_PHASE_TRANSITION
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.STRIDE_TOO_SHORT,
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.CADENCE_BELOW_TARGET_NO_HR,
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.INTENSITY_TOO_LOW -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.HEART_RATE_DISCONNECTED_NOTICE -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                        com.veltador.core.algorithm.iwt.PostureCueTrigger.ARM_SWING_WEAK -> AudioPriorityLevel.P2_POSTURE_CORRECTION
                    }
                    dispatchAudioPriorityAndDucking(priority, triggeredCue)
                }

                // 10. 更新实时遥测
                updateLiveTelemetry(activeSnapshot, kinematics, latestHeartRate)

                // 11. 写入崩溃恢复快照
                persistCrashRecoverySnapshot(activeSnapshot, kinematics)

                // The lock is released on return, and the finally block still ends the in-flight
                // op.
                return _liveTelemetry.value
            }
        } finally {
            finishInFlightActiveOp()
        }
    }

    private fun startOneSecondEngineLoop() {
        // Cancelling first ensures that only one ticker loop is live at a time.
        tickerJob?.cancel()
        tickerJob = engineScope.launch {
            while (isActive) {
                // Waiting happens before each tick, so the first tick comes about one second after
                // start.
                delay(1000)
                val snapshot = _liveTelemetry.value.iwtSnapshot
                // The loop exits for good when the session stops running or a stop is under way. A
                // pause only skips ticks and keeps the loop alive.
                if (!snapshot.isRunning || isStoppingSession) break
                if (!snapshot.isPaused) {
                    val telemetry = stepAuthoritativeOneSecondTick(
                        nowMs = System.currentTimeMillis(),
                        nowElapsedRealtimeMs = safeElapsedRealtimeMs()
                    )
                    // 状态机进入 COMPLETED 时自动停止并保存训练
                    if (telemetry.iwtSnapshot.currentPhase == IwtPhaseType.COMPLETED) {
                        stopAndSaveWorkout()
                        break
                    }
                }
            }
        }
    }

    fun dispatchAudioPriorityAndDucking(
        priority: AudioPriorityLevel,
        cue: PostureCueTrigger,
        customSosRestoreDelayMs: Long = SOS_DUCKING_RESTORE_DELAY_MS,
        customVoiceRestoreDelayMs: Long = VOICE_DUCKING_RESTORE_DELAY_MS
    ) {
        when (priority) {
            AudioPriorityLevel.P0_LIFE_SAFETY_SOS -> {
                // Both pending restores are cancelled and the ducking generation is bumped. This
                // stops an earlier SOS timer or voice-cue timer from unmuting or raising the
                // volume during this SOS.
                safetySosRestoreJob?.cancel()
                duckingRestoreJob?.cancel()
                val sosGeneration = safetySosGenerationCounter.incrementAndGet()
                activeSafetySosGeneration = sosGeneration
                // Invalidate any pending ducking restore.
                duckingGenerationCounter.incrementAndGet()
                metronome.setSafetyMuted(true)
                metronome.setDuckingMultiplier(0.0f)
                metronome.triggerSosSafetyHapticWaveform()
                safetySosRestoreJob = engineScope.launch {
                    // Only the latest SOS dispatch may lift the safety mute.
                    dispatchSafetySosRestore(this@WalkingEngineServiceImpl, customSosRestoreDelayMs, sosGeneration, priority, cue)
                }
            }
            // A new generation is taken before the voice-coaching check, so a restore scheduled by
            // an earlier cue is cancelled even when this call launches none.
            AudioPriorityLevel.P1_PHASE_TRANSITION, AudioPriorityLevel.P2_POSTURE_CORRECTION -> {
                duckingRestoreJob?.cancel()
                val duckingGeneration = duckingGenerationCounter.incrementAndGet()
                if (!isVoiceCoachingEnabled) {
                    // No voice cue will play, so the metronome keeps full volume unless an SOS mute is active.
                    if (!metronome.isSafetyMuted() && activeSafetySosGeneration == 0L) {
                        metronome.setDuckingMultiplier(1.0f)
                    }
                    return
                }
                // Phase transitions duck deeper than posture corrections: P1 drops the metronome
                // to 25% and P2 to 35%.
                val duckingMultiplier = if (priority == AudioPriorityLevel.P1_PHASE_TRANSITION) 0.25f else 0.35f
                if (!metronome.isSafetyMuted() && activeSafetySosGeneration == 0L) {
                    metronome.setDuckingMultiplier(duckingMultiplier)
                }
                duckingRestoreJob = engineScope.launch {
                    // Only the latest ducking dispatch may restore the volume.
                    dispatchDuckingRestore(this@WalkingEngineServiceImpl, customVoiceRestoreDelayMs, duckingGeneration, priority, cue)
                }
            }
            // Example: an SOS with generation 3 is pending when P3 arrives. The counter moves to 4
            // and the active generation to 0, so if the generation-3 job has already passed its
            // delay, its check fails and it leaves the volume alone.
            AudioPriorityLevel.P3_BACKGROUND_METRONOME -> {
                safetySosRestoreJob?.cancel()
                duckingRestoreJob?.cancel()
                // Invalidate pending restores and return to the plain metronome.
                safetySosGenerationCounter.incrementAndGet()
                duckingGenerationCounter.incrementAndGet()
                activeSafetySosGeneration = 0L
                metronome.setSafetyMuted(false)
                metronome.setDuckingMultiplier(1.0f)
            }
        }
    }

    /**
     * Any earlier collector job is cancelled first, so a repeat call does not leave duplicate
     * collectors. Cancelling externalStreamsJob stops both child collectors together.
     */
    private fun subscribeExternalTelemetryStreams() {
        externalStreamsJob?.cancel()
        externalStreamsJob = engineScope.launch {
            launch { collectHeartRateStream() }
            launch { collectLocationStream() }
        }
    }

    private fun updateLiveTelemetry(
        snapshot: IwtWorkoutSnapshot,
        kinematics: FusedKinematicPoint?,
        heartRate: HeartRateEvaluation?
    ) {
        // Integer division truncates the total: 1500 stored seconds plus 150 live seconds make
        // 1650, which is reported as 27 minutes.
        val weeklyFastWalkMinutes = (persistedWeeklyFastWalkSeconds + snapshot.effectiveFastWalkSeconds) / 60
        _liveTelemetry.value = LiveWorkoutTelemetry(
            activeSessionId,
            snapshot,
            kinematics,
            heartRate,
            weeklyFastWalkMinutes,
            60,
            metabolicLedger.currentSnapshot(),
            totalAcceptedSessionSteps,
            lastAcceptedStepDelta,
            engineDualObserverHrrState,
            latestClosedLoopTargetSpm,
            latestClosedLoopDeltaSpm
        )
    }

    /**
     * Collects the session identity, prescription, snapshot, ledger totals, step count and PDR
     * engine state, stamps them with the wall-clock capture time, and commits them to the snapshot
     * store.
     */
    private fun persistCrashRecoverySnapshot(snapshot: IwtWorkoutSnapshot, kinematics: FusedKinematicPoint?) {
        val bundle = CrashRecoveryBundle(
            activeSessionId,
            sessionStartTimeUtcMs,
            activePrescription,
            snapshot,
            kinematics,
            System.currentTimeMillis(),
            metabolicLedger.currentSnapshot(),
            2,
            totalAcceptedSessionSteps,
            pdrEngine.exportRecoveryState()
        )
        snapshotStore.commitLiveSnapshot(bundle)
    }

    /**
     * Until this runs, persistedWeeklyFastWalkSeconds stays 0 and the weekly minutes count only
     * the live session.
     */
    private suspend fun refreshPersistedWeeklyFastWalkSeconds() {
        // The week starts at local midnight of the most recent Monday (today, if today is Monday)
        // in the device zone. If that calculation throws, the start falls back to exactly seven
        // days before now.
        val mondayStartUtcMs = runCatching {
            val zone = ZoneId.systemDefault()
            val now = Instant.now()
            now.atZone(zone)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .toLocalDate()
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L))
        // A null DAO or a failing query both give 0.
        persistedWeeklyFastWalkSeconds = runCatching {
            workoutDao?.getTotalEffectiveFastWalkSecondsSince(mondayStartUtcMs) ?: 0
        }.getOrDefault(0)
    }

    /**
     * Stores the override so later profile lookups prefer it, and pushes it into the current
     * analyzer straight away.
     */
    fun updatePhysiologyProfileInPlace(profile: UserPhysiologyProfile) {
        explicitPhysiologyProfile = profile
        heartRateAnalyzer.updateProfile(profile)
    }

    /**
     * Checks the explicit override first, then the profile on the routed IUserService's current
     * session, then a default profile. A router lookup that throws is treated as no service being
     * registered.
     */
    private fun resolveActivePhysiologyProfile(): UserPhysiologyProfile {
        explicitPhysiologyProfile?.let { return it }

        val registeredUserService = runCatching {
            VeltaDorRouter.getService(IUserService::class)
        }.getOrNull()
        registeredUserService?.currentSession?.value?.physiologyProfile?.let { return it }

        return UserPhysiologyProfile()
    }

    /**
     * Applies whichever profile currently wins the lookup order to the heart-rate analyzer.
     */
    private fun syncUserPhysiologyProfileIfAvailable() {
        val profile = resolveActivePhysiologyProfile()
        heartRateAnalyzer.updateProfile(profile)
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

        // Elapsed realtime in ms; falls back to wall-clock time when unavailable or not positive.
        private fun safeElapsedRealtimeMs(): Long =
            runCatching { SystemClock.elapsedRealtime() }
                .getOrDefault(0L)
                .let { realtime -> if (realtime > 0L) realtime else System.currentTimeMillis() }

        /** Sensor event time (ns) converted to ms, or the arrival elapsed-realtime ms when the event has no timestamp. */
        fun resolveUnifiedStepEventElapsedMs(
            sensorEventTimestampNs: Long,
            arrivalElapsedRealtimeMs: Long
        ): Long =
            if (sensorEventTimestampNs > 0L) {
                // Integer division truncates nanoseconds, so 5_000_999_999 ns becomes 5000 ms.
                sensorEventTimestampNs / 1_000_000L
            } else {
                // A zero or negative sensor timestamp counts as missing, so the arrival time is
                // used instead.
                arrivalElapsedRealtimeMs
            }

        /**
         * The default voice locale is the BCP 47 tag "zh-CN", and like the coaching flag below it
         * is shared by all instances.
         */
        /**
         * Volatile, so a change made on one thread is seen by readers on other threads.
         */
        @Volatile
        var currentVoiceLocaleTag: String = "zh-CN"

        /**
         * Lives in the companion, so the voice-coaching flag is shared by every instance of this
         * engine.
         */
        /**
         * This flag lives in the companion object, so every instance of the service shares the
         * same voice-coaching switch.
         */
        @Volatile
        var isVoiceCoachingEnabled: Boolean = true

        fun getInstance(context: Context): WalkingEngineServiceImpl {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Only the application context is kept, so the singleton does not hold on to
                    // an Activity.
                    val appContext = context.applicationContext
                    // 持久存储使用 MMKV（默认 root），此处先初始化 MMKV
                    MmkvWorkoutSnapshotStore.initializePersistentBackend(appContext)
                    // Must come after the backend initialization above.
                    val store = MmkvWorkoutSnapshotStore.createPersistent(
                        rootDir = MmkvWorkoutSnapshotStore.defaultPersistentRootDir
                    )

                    WalkingEngineServiceImpl(appContext, store).also {
                        // Assigned before router registration, so a failed registration still
                        // leaves the instance cached and returned.
                        instance = it
                        // 自注册到路由器，注册失败时忽略
                        runCatching { VeltaDorRouter.registerService(IWalkingEngineService::class, it) }
                    }
                }
            }
        }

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

        /**
         * Bound on remembered sequence ids; the oldest ids are dropped first.
         */
        private const val MAX_PROCESSED_STEP_SEQUENCE_IDS = 512

        /**
         * Cross-detector collision window; the same-source duplicate window is 25 ms shorter.
         */
        private const val HARDWARE_DUAL_DETECTOR_PREFERRED_WINDOW_MS = 190L
        /**
         * How far around a detector step fallback steps are suppressed.
         */
        private const val FALLBACK_HARDWARE_ACTIVE_WINDOW_MS = 2_200L
        /**
         * Bound on the detector event history used for the collision and fallback checks.
         */
        private const val MAX_RECENT_ACCEPTED_HARDWARE_STEP_EVENTS = 256

        /**
         * A batch's event-time range and its pre-credit still unabsorbed. rawSinceBoot holds the
         * raw counter, the cumulative count, or null, depending on the sizing path.
         */
        data class BatchPrecreditIntervalRecord(
            val intervalStartEventMs: Long,
            val intervalEndEventMs: Long,
            val rawSinceBoot: Int?,
            var remainingPrecreditSteps: Int,
        )

        /**
         * remainingSteps is mutable, so a slice's count can change while its event time stays
         * fixed.
         */
        /**
         * A counted single step group at one event time; remainingSteps shrinks as batches absorb
         * it.
         */
        internal data class UnreconciledSingleStepSlice(
            val eventTimeMs: Long,
            var remainingSteps: Int,
        )

        /** Tolerance past a batch interval's end when matching detector events to it. */
        private const val PCM_STRIKE_TO_SENSOR_LATENCY_MS = 80L
    }
}
