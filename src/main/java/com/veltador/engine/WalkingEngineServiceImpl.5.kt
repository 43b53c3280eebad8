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
package com.veltador.engine

import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepEventSource
import com.veltador.core.api.StepObservation
import java.util.LinkedHashSet
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.StateFlow

/**
 * Only exposes the injected telemetry flow; nothing in this class reads or writes it.
 */
class WalkingEngineServiceImpl(
    override val liveTelemetry: StateFlow<LiveWorkoutTelemetry>,
) : IWalkingEngineService {

    /**
     * When true, the resolver treats training as inactive and also skips the baseline refresh that
     * inactive batch syncs would otherwise do.
     */
    @Volatile
    private var isStoppingSession: Boolean = false

    /**
     * Running total of accepted steps. Every accepting branch adds to it, and the cumulative-count
     * batch path subtracts from it to find steps not yet counted.
     */
    @Volatile
    private var totalAcceptedSessionSteps: Int = 0

    /**
     * Always equals the resolver's last return value, including 0 on every rejection path.
     */
    @Volatile
    private var lastAcceptedStepDelta: Int = 0

    /**
     * Snapshot of the total, taken at each batch sync and at each baseline reset.
     */
    private var acceptedStepsAtLastCounterSync: Int = 0

    /** Last accepted TYPE_STEP_COUNTER absolute value since device boot. */
    private var hwStepCounterLastRawSinceBoot: Int = -1

    /** Steps accepted from sensors that are not yet attributed to a proven TYPE_STEP_COUNTER batch split. */
    private var singleStepsAcceptedSinceLastBatchSync: Int = 0

    /**
     * Latest event time of an accepted detector step; 0 means none yet. While it is 0, the
     * old-event gap filter and the fallback suppression based on it are both off.
     */
    @Volatile
    private var lastAcceptedHardwareStepMonotonicMs: Long = 0L

    /**
     * Latest accepted fallback event time; used for the 165 ms fallback spacing check.
     */
    @Volatile
    private var lastAcceptedFallbackStepMonotonicMs: Long = 0L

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

    /** Dedupe by [StepObservation.sequenceId]. */
    private val processedStepSequenceIds = LinkedHashSet<Long>()

    /** Recently accepted hardware detector events as (event time, source). */
    private val recentAcceptedHardwareStepEvents = ArrayDeque<Pair<Long, StepEventSource>>()

    /**
     * Event time at which the active segment began; 0 turns off the segment filter. It is also the
     * interval start when no batch has covered anything yet.
     */
    private var activeSegmentResumeEventTimeMs: Long = 0L

    /**
     * Pruning floor for detector events: pending intervals are judged against the later of this
     * and the event's own time.
     */
    private var lastBatchSyncEventTimeMs: Long = 0L
    /**
     * Kept as a running maximum so an out-of-order sync cannot move it back.
     */
    private var lastBatchSyncArrivalMs: Long = 0L
    /**
     * End of the last event-time range a batch has covered; the next batch interval starts here.
     */
    private var lastBatchCoveredEndEventTimeMs: Long = 0L

    /**
     * Batch-credited steps, oldest first, that late detector events may still absorb. Records
     * leave when used up or when pruned from the head.
     */
    private val pendingBatchPrecreditIntervals =
        ArrayDeque<BatchPrecreditIntervalRecord>()
    /**
     * Counted single steps, oldest first, that a later batch covering their event time may absorb
     * so they are not counted again.
     */
    private val unreconciledSingleStepSlices =
        ArrayDeque<UnreconciledSingleStepSlice>()
    /**
     * Recomputed as the sum of the queue's remaining pre-credit after every batch and detector
     * pass, never adjusted step by step.
     */
    private var unmatchedBatchPrecreditSteps: Int = 0
    /**
     * Becomes true only when a detector event was at least partly absorbed by pre-credit.
     */
    @Volatile
    private var lastObservationAbsorbedByBatchPrecredit: Boolean = false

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
            if (observation.sensorEventTimestampNs > 0L) 30_000L else 5_000L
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
                            .filter { it.eventTimeMs > contentMonotonicMs + 80L }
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
                val practicalHuman100MsWindow = 165L
                if (lastAcceptedFallbackStepMonotonicMs > 0L &&
                    abs(contentMonotonicMs - lastAcceptedFallbackStepMonotonicMs) <= practicalHuman100MsWindow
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
     * Tests only the head each round, so it stops at the first interval not judged stale, even
     * when later entries are older.
     */
    private fun pruneExpiredBatchPrecreditIntervalsLocked(referenceEventTimeMs: Long) {
        while (
            pendingBatchPrecreditIntervals.isNotEmpty() &&
            WalkingEngineTimingHeuristics.isStaleAgainstSessionClock(
                timestampMs = pendingBatchPrecreditIntervals.first().intervalEndEventMs,
                referenceClockMs = referenceEventTimeMs,
                maxStaleMs = WalkingEngineTimingHeuristics.BATCH_SYNC_RETENTION_MS,
            )
        ) {
            pendingBatchPrecreditIntervals.removeFirst()
        }
    }

    /**
     * Removes up to the cap from slices whose event time falls in the inclusive range, oldest
     * first, and deletes emptied slices. Example: slices at 100, 200 and 900, one step each, with
     * range 0..500 and cap 5, return 2 and keep the slice at 900.
     */
    private fun consumeUnreconciledSingleStepsInBatchIntervalLocked(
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

    companion object {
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
        internal data class BatchPrecreditIntervalRecord(
            val intervalStartEventMs: Long,
            val intervalEndEventMs: Long,
            val rawSinceBoot: Int?,
            var remainingPrecreditSteps: Int,
        )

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
