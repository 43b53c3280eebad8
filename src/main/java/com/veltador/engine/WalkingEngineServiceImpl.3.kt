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
package com.veltador.engine

import com.veltador.core.algorithm.iwt.IwtSegmentKey
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepEventSource
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

class WalkingEngineServiceImpl(application: Any?) : IWalkingEngineService {

    /**
     * Single authoritative ledger: energy is written to it only through
     * recordStepOrAltitudeEnergyEvent and syncPositiveKinematicFloor.
     */
    internal val metabolicLedger = SessionMetabolicIncrementLedger()
    /**
     * Source of ledger event ids. bookAuthoritativeEnergyEvent raises it to any larger caller id,
     * so that later generated ids exceed it; e.g. at 5, a caller id of 9 moves it to 9, and the
     * next incrementAndGet yields 10.
     */
    internal val ledgerEventSeqGenerator = AtomicLong(0L)
    /**
     * Insertion-ordered set of step sequence ids that have already been handled; it is emptied on
     * reset.
     */
    private val processedStepSequenceIds = linkedSetOf<Long>()
    /** 步点幂等去重锁。 */
    internal val stepDedupLock = Any()
    @Volatile private var isUiActivityAttached: Boolean = false
    /**
     * Guarded by stepDedupLock; when the count drops back to zero, any thread blocked in
     * waitForInFlightActiveOperationsLocked is woken.
     */
    private var inFlightActiveOps = 0
    @Volatile private var isStoppingSession: Boolean = false
    /**
     * When set for the matching activeSessionId, its settled ledger replaces the live ledger for
     * displayed energy and for stopped-session bookings.
     */
    @Volatile internal var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null
    /**
     * Invoked once, before blocking, whenever a wait for in-flight operations actually has to
     * block.
     */
    @Volatile internal var onFreezeWaitingForInFlightDrainHook: (() -> Unit)? = null
    @Volatile private var lastObservationAbsorbedByBatchPrecredit: Boolean = false
    @Volatile private var lastAcceptedHardwareStepMonotonicMs: Long = 0L
    @Volatile private var lastAcceptedHardwareStepArrivalMs: Long = 0L
    @Volatile private var lastAcceptedHardwareStepSource: StepEventSource? = null
    @Volatile private var lastAcceptedFallbackStepMonotonicMs: Long = 0L
    @Volatile private var totalAcceptedSessionSteps: Int = 0
    @Volatile private var lastAcceptedStepDelta: Int = 0
    private val recentAcceptedHardwareStepEvents = ArrayDeque<Pair<Long, StepEventSource>>()
    private var activeSegmentResumeEventTimeMs: Long = 0L
    /**
     * -1 means no raw counter baseline has been recorded; negative raw values are rejected, so -1
     * stays a reliable sentinel.
     */
    private var hwStepCounterLastRawSinceBoot = -1
    private var acceptedStepsAtLastCounterSync = 0
    private val pendingBatchPrecreditIntervals = ArrayDeque<Companion.BatchPrecreditIntervalRecord>()
    private val unreconciledSingleStepSlices = ArrayDeque<Companion.UnreconciledSingleStepSlice>()
    /** 已到达迟到批次触发时间戳锚点（单位 ms）；0=尚未有批次同步配对 */
    private var lastBatchSyncEventTimeMs: Long = 0L
    private var lastBatchSyncArrivalMs: Long = 0L
    private var lastBatchCoveredEndEventTimeMs: Long = 0L
    /** 尚未写入 metabolicLedger 的单颗步点累计能量 */
    private var pendingSliceKinematicEnergyKcal = 0.0

    /** 自最近一次批次同步后，尚未被批次抵消的单颗步点累计数 */
    private var singleStepsAcceptedSinceLastBatchSync = 0

    /** 批次预记入中尚未匹配的剩余步数 */
    private var unmatchedBatchPrecreditSteps = 0

    /** 双观察者 HRR 状态，在引擎内部维护，0.42 为初始态 */
    @Volatile private var engineDualObserverHrrState: Double = 0.42
    @Volatile private var lastObserverUpdateElapsedMs: Long = 0L
    @Volatile private var lastClosedLoopSpmAdjustElapsedMs: Long = 0L
    /**
     * Starts at the same key that resetEngineTrackingStateLocked restores.
     */
    @Volatile private var lastObservedSegmentKey: IwtSegmentKey? = IwtSegmentKey(
        stageType = IwtSegmentStageType.SLOW_RECOVERY,
        transitionIndex = 1,
        totalTransitions = 1
    )
    @Volatile private var latestSlopeGradientRatio: Double = 0.0
    private var lastSlopeAnchorAltitudeM: Double? = null
    private var lastSlopeAnchorDistanceM: Double = 0.0
    @Volatile private var latestClosedLoopTargetSpm: Int = 120
    @Volatile private var latestClosedLoopDeltaSpm: Int = 0

    /**
     * Compared with the settlement's sessionId, so a frozen settlement from another session is
     * ignored for display.
     */
    @JvmField var activeSessionId: String? = null
    internal val _liveTelemetry: MutableStateFlow<LiveWorkoutTelemetry>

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
        val expiryCutoffMs = referenceEventTimeMs - 30000L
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
        val expiryCutoffMs = intervalEndMs - 30000L
        val OppoEarlyLeewayMs = 190L
        // Clamped at 0 so the early leeway never yields a negative time.
        val searchStartMs = (intervalStartMs - OppoEarlyLeewayMs).coerceAtLeast(0L)
        val searchEndMs = intervalEndMs + 80L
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
                instantaneousIntensityRatio = instantaneousHrrFraction,
                isPostMealGlucoseMetabolic = false,
                isKineticBaseline = false,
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
            instantaneousIntensityRatio = instantaneousHrrFraction,
            isPostMealGlucoseMetabolic = isPostMealGlucoseMode,
            isKineticBaseline = shouldPauseMetabolicClock,
            eventSeqId = eventSeqId
        )
        val previous = _liveTelemetry.value
        // Copies the previous telemetry so that fields not listed here are kept.
        _liveTelemetry.value = previous.copy(
            metabolicSnapshot = updatedState,
            totalAcceptedSteps = totalAcceptedSessionSteps,
            lastAcceptedStepDelta = lastAcceptedStepDelta,
            observerHrrState = engineDualObserverHrrState,
            closedLoopTargetSpm = latestClosedLoopTargetSpm,
            closedLoopDeltaSpm = latestClosedLoopDeltaSpm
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
            instantaneousIntensityRatio = liveIntensityRatio,
            isSlowRecoveryPhase = isSlowRecoveryPhase,
            completedFastIntervals = completedFastIntervals,
            eventSeqId = ledgerEventSeqGenerator.incrementAndGet()
        )
        val current = _liveTelemetry.value
        // Republishes so that observers of _liveTelemetry see the settled ledger before the
        // session freezes.
        _liveTelemetry.value = current.copy(
            metabolicSnapshot = syncedLedgerState,
            totalAcceptedSteps = totalAcceptedSessionSteps,
            lastAcceptedStepDelta = lastAcceptedStepDelta,
            observerHrrState = engineDualObserverHrrState,
            closedLoopTargetSpm = latestClosedLoopTargetSpm,
            closedLoopDeltaSpm = latestClosedLoopDeltaSpm
        )
        return syncedLedgerState
    }

}
