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
package com.veltador.engine

import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.algorithm.metabolic.SessionMetabolicIncrementLedger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.StepEventSource
import com.veltador.core.api.StepIngestOutcome
import com.veltador.core.api.StepObservation
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow

class WalkingEngineServiceImpl : IWalkingEngineService {

    /**
     * Copied into every telemetry update from both the active and the paused path, after
     * updateEngineDualObserverState has run for that frame.
     */
    @Volatile
    private var engineDualObserverHrrState: Double = 0.0
    /**
     * Published as closedLoopTargetSpm in each telemetry update; this class only reads it.
     */
    @Volatile
    private var latestClosedLoopTargetSpm: Int = 0
    @Volatile
    private var latestClosedLoopDeltaSpm: Int = 0

    /**
     * Guards pdrEngine fusion, the slope anchors and the active-frame sensor fields; when nested,
     * it is always taken before stepDedupLock.
     */
    private val activePipelineLock = Any()

    /**
     * Copy-on-write, so readers can iterate without a lock while frames append. A point is added
     * only when steps were accepted or the point has a valid origin.
     */
    private val recordedWgs84Trajectory = CopyOnWriteArrayList<FusedKinematicPoint>()

    /**
     * Supplies baselineStrideMeters whenever no live kinematics exist yet to give a dynamic
     * stride.
     */
    private var activePrescription: IwtPrescriptionConfig

    /**
     * Grows only by positive per-frame calorie deltas from fusion, and is updated under
     * stepDedupLock.
     */
    private var pendingSliceKinematicEnergyKcal: Double = 0.0

    /**
     * Stays null until the first active frame that has a barometer reading; together with
     * lastSlopeAnchorDistanceM it marks where the current gradient segment starts.
     */
    private var lastSlopeAnchorAltitudeM: Double? = null

    /**
     * Checked under stepDedupLock to reject frames, and checked again before paused-path telemetry
     * is published.
     */
    @Volatile
    private var isStoppingSession: Boolean = false

    /**
     * Every writer reads the current value and stores a copy with some fields replaced, so fields
     * it does not name keep their previous values.
     */
    private val _liveTelemetry: MutableStateFlow<LiveWorkoutTelemetry>

    /**
     * Wall-clock time of the last active frame whose steps were accepted or absorbed by batch
     * precredit.
     */
    @Volatile
    private var lastActiveStepEpochMs: Long = 0L

    @Volatile
    private var latestGpsAccuracyMeters: Float? = null

    private var heartRateAnalyzer: KarvonenHeartRateAnalyzer

    /**
     * When set, frames outside a running session report its ledger, step total and kinematics
     * instead of live values.
     */
    @Volatile
    private var pendingFrozenSettlement: AuthoritativeWorkoutSettlement? = null

    @Volatile
    private var latestHeadingDegrees: Double = 0.0

    // Counts frames that are currently running through the active pipeline.
    private var inFlightActiveOps: Int = 0

    // Epoch millisecond time of the most recent raw heart-rate hardware sample
    @Volatile
    private var lastHrSampleEpochMs: Long = 0L

    /**
     * Read in the same stepDedupLock hold, right after resolveDeduplicatedStepDeltaLocked, so it
     * is paired with that observation. An absorbed frame counts as step activity even when its
     * accepted delta is zero.
     */
    @Volatile
    private var lastObservationAbsorbedByBatchPrecredit: Boolean = false

    @Volatile
    private var latestBarometerAltitudeMeters: Double? = null

    /**
     * Zeroed on paused frames. On active frames it changes only when steps were accepted or
     * absorbed, or when the frame reports no steps at all.
     */
    @Volatile
    private var latestCadenceSpm: Int = 0

    @Volatile
    private var latestRawLatWgs84: Double? = null

    @Volatile
    private var latestRawLngWgs84: Double? = null

    /**
     * Rise over run between slope anchors, kept within -0.18..0.25.
     */
    @Volatile
    private var latestSlopeGradientRatio: Double = 0.0

    /**
     * Runs outside both locks, after deduplication has accepted steps and before fusion records
     * them.
     */
    @Volatile
    private var onAfterStepAcceptedBeforePdrCommitHook: (() -> Unit)? = null

    /**
     * The step total reported in every outcome and telemetry update.
     */
    @Volatile
    private var totalAcceptedSessionSteps: Int = 0

    private var pdrEngine: SensorFusionPdrEngine

    private val metabolicLedger: SessionMetabolicIncrementLedger

    @Volatile
    private var latestAccelPeakToPeakMps2: Double = 0.0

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
                        pdrEngine.cumulativeDistanceMeters,
                        pdrEngine.cumulativeElevationGainMeters,
                        pdrEngine.cumulativeCaloriesKcal,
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
                    metabolicSnapshot = snapshot,
                    totalAcceptedSteps = totalAcceptedSessionSteps,
                    lastAcceptedStepsDelta = 0,
                    engineDualObserverHrrState = engineDualObserverHrrState,
                    closedLoopTargetSpm = latestClosedLoopTargetSpm,
                    closedLoopDeltaSpm = latestClosedLoopDeltaSpm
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
                    metabolicSnapshot = snapshot,
                    totalAcceptedSteps = totalAcceptedSessionSteps,
                    lastAcceptedStepsDelta = acceptedStepsDelta,
                    engineDualObserverHrrState = engineDualObserverHrrState,
                    closedLoopTargetSpm = latestClosedLoopTargetSpm,
                    closedLoopDeltaSpm = latestClosedLoopDeltaSpm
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
            _liveTelemetry.value = telemetry.copy(heartRateEvaluation = null)
            return evaluation.copy(
                rawHeartRateBpm = 0,
                bbStyleSmoothedHeartRateBpm = 0,
                bbStyleRhrRatio = 0.0,
                isInTargetZone = false,
                isSafetyAlertTriggered = false
            )
        }
        // Simulated samples update telemetry but not lastHrSampleEpochMs, so that timestamp tracks
        // only hardware readings.
        if (!isSimulated) {
            lastHrSampleEpochMs = timestampMs
        }
        val telemetry = _liveTelemetry.value
        _liveTelemetry.value = telemetry.copy(heartRateEvaluation = evaluation)
        // A safety alert raises audio at the highest, life-safety priority after the evaluation
        // has been published.
        if (evaluation.isSafetyAlertTriggered) {
            dispatchAudioPriorityAndDucking(
                priority = AudioPriorityLevel.P0_LIFE_SAFETY_SOS,
                trigger = PostureCueTrigger.HEART_RATE_DANGER
            )
        }
        return evaluation
    }

    /**
     * Guards the session-state read, step deduplication, the in-flight counter and
     * pendingSliceKinematicEnergyKcal.
     */
    private val stepDedupLock = Any()

    /**
     * Cumulative fused distance at the slope anchor; it is used only once lastSlopeAnchorAltitudeM
     * is non-null.
     */
    private var lastSlopeAnchorDistanceM: Double = 0.0
}
