/*
 * Turns the engine's authoritative workout settlement, or a stored Room entity, into the saved and
 * UI record types, and decides which calorie figure the live workout board shows. Both settlement
 * paths derive time and save state the same way. Active time is the larger of the ledger's active
 * duration and the snapshot's elapsed total. An explicit persistence state overrides the
 * settlement's isPersistedToDatabase flag. applyPersistenceOutcome ends the save flow: it may
 * rebuild the UI record through buildUiRecordFromSettlement, then stamps SAVED or
 * SAVE_FAILED_RETRYABLE. The calorie paths use the engine's authoritative energy only while the
 * queried session is the live one; otherwise computeOfflinePreviewCaloriesEstimate models energy
 * from steps, cadence, distance and elevation.
 */
package com.veltador.engine

import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.api.UiWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.storage.WorkoutSessionEntity
import java.time.ZoneId

/**
 * Holds no fields, so every function depends only on its arguments and, for the calorie paths, on
 * what the engine reports at call time.
 */
object WorkoutSettlementUiAdapter {

    /**
     * 由权威结算结果与跑后统计参数构建已保存的训练记录；非有限或为负的参数按 0 或回退值处理。
     */
    fun buildSavedRecordFromSettlement(
        settlement: AuthoritativeWorkoutSettlement,
        timestampLabel: String,
        totalDurationSec: Int,
        pausedDurationSec: Int,
        estimatedStrideDistanceMeters: Double,
        descentMeters: Double,
        maxAltMeters: Double,
        minAltMeters: Double,
        avgCadenceSpm: Int,
        avgHeartRateBpm: Int,
        maxHeartRateBpm: Int,
        hrr60DropBpm: Int,
        gaitCvPct: Float,
        stepSourceMode: Int,
        trackPoints: List<TaggedGpsTrackPoint>,
        altitudeSamples: List<Float>,
        altitudeMarkers: List<ChartVerticalEventMarker>,
        heartRateSamples: List<Int>,
        heartRateMarkers: List<ChartVerticalEventMarker>,
        planTitle: String,
        cadenceSamples: List<Int>,
        aerobicDecouplingPct: Float,
        eq6MwdMeters: Int,
        persistenceState: WorkoutSavePersistenceState?,
        lastSaveFailureReason: String?,
        reconciliationConflictReason: String?
    ): SavedWorkoutSessionRecord {
        // The snapshot supplies elapsed time and fast-walk seconds, while the ledger supplies
        // energy, macronutrients, TRIMP and the snapshot version; steps, distance and elevation
        // gain come from the settlement itself.
        val snapshot = settlement.finalSnapshot
        val ledger = settlement.settledLedger

        // 活动用时取账本活动时长与快照总时长（不小于 0）中的较大值
        val safeElapsedActiveSec = ledger.activeDurationSec.safeRoundToInt(0).coerceAtLeast(snapshot.elapsedTotalSec.coerceAtLeast(0))
        // Total duration is never shorter than active time. For example, a caller total of 1700 s
        // with 1800 s active yields 1800 s; a negative caller total is lifted the same way.
        val safeTotalDurationSec = totalDurationSec.coerceAtLeast(safeElapsedActiveSec)

        // A caller-supplied state, such as one from a retry flow, wins; only when it is null does
        // the settlement's database flag choose between SAVED and PENDING_SAVE.
        val persistence = persistenceState ?: if (settlement.isPersistedToDatabase) {
            WorkoutSavePersistenceState.SAVED
        } else {
            WorkoutSavePersistenceState.PENDING_SAVE
        }

        // A non-finite or negative stride estimate falls through to the settlement fallback; if
        // that is also unusable the value becomes 0.0.
        val safeStride = if (estimatedStrideDistanceMeters.isFinite() && estimatedStrideDistanceMeters >= 0.0) {
            estimatedStrideDistanceMeters
        } else {
            settlement.totalDistanceMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        }

        // Caller-supplied statistics are sanitized here: counts are clamped to at least 0, and
        // non-finite floats become 0. Altitude extremes keep negative values and only drop
        // non-finite ones. Settlement and ledger figures, and all sample and marker lists, are
        // passed through unchecked. A blank timestamp label is replaced by one formatted from the
        // settlement's start time.
        return SavedWorkoutSessionRecord(
            sessionId = settlement.sessionId,
            timestampLabel = if (timestampLabel.isNotBlank()) timestampLabel else formatUtcMsToTimestampLabel(settlement.startTimeUtcMs),
            durationSeconds = safeTotalDurationSec,
            activeDurationSec = safeElapsedActiveSec,
            pausedDurationSec = pausedDurationSec.coerceAtLeast(0),
            effectiveFastWalkSeconds = snapshot.effectiveFastWalkSeconds,
            totalSteps = settlement.totalAcceptedSteps,
            gpsDistanceMeters = settlement.totalDistanceMeters,
            caloriesKcal = ledger.totalEnergyKcal,
            fatGrams = ledger.totalFatGrams,
            carbsGrams = ledger.totalCarbsGrams,
            climbMeters = settlement.elevationGainMeters,
            descentMeters = if (descentMeters.isFinite() && descentMeters >= 0.0) descentMeters else 0.0,
            maxAltitudeMeters = if (maxAltMeters.isFinite()) maxAltMeters else 0.0,
            minAltitudeMeters = if (minAltMeters.isFinite()) minAltMeters else 0.0,
            avgCadenceSpm = avgCadenceSpm.coerceAtLeast(0),
            avgHeartRateBpm = avgHeartRateBpm.coerceAtLeast(0),
            maxHeartRateBpm = maxHeartRateBpm.coerceAtLeast(0),
            hrr60DropBpm = hrr60DropBpm.coerceAtLeast(0),
            spatialGaitCvPct = if (gaitCvPct.isFinite()) gaitCvPct else 0f,
            stepSourceMode = stepSourceMode,
            trackPoints = trackPoints,
            altitudeSamples = altitudeSamples,
            altitudeMarkers = altitudeMarkers,
            heartRateSamples = heartRateSamples,
            heartRateMarkers = heartRateMarkers,
            planTitle = planTitle,
            cadenceSamples = cadenceSamples,
            banisterTrimp = ledger.cumulativeBanisterTrimp.safeRoundToInt(0),
            aerobicDecouplingPct = if (aerobicDecouplingPct.isFinite()) aerobicDecouplingPct else 0f,
            longitudinalMwdMeters = eq6MwdMeters.coerceAtLeast(0),
            estimatedStrideDistanceMeters = safeStride,
            snapshotVersion = ledger.snapshotVersion,
            persistenceState = persistence,
            lastSaveFailureReason = lastSaveFailureReason,
            startTimeUtcMs = settlement.startTimeUtcMs,
            cumulativeBanisterTrimp = ledger.cumulativeBanisterTrimp,
            prescriptionId = settlement.prescriptionId,
            reconciliationConflictReason = reconciliationConflictReason
        )
    }

    /**
     * 由 Room 数据库实体重建已保存的训练记录；实体中没有的字段以 0 或空列表填充。
     */
    fun buildSavedRecordFromRoomEntity(
        entity: WorkoutSessionEntity,
        trajectoryPoints: List<FusedKinematicPoint> = emptyList(),
        zoneId: ZoneId = ZoneId.systemDefault(),
        persistenceState: WorkoutSavePersistenceState? = null,
        lastSaveFailureReason: String? = null,
        conflictReason: String? = null
    ): SavedWorkoutSessionRecord {
        // The anomaly list drives both derived values below: empty means SAVED with a fixed
        // reconstruction reason; non-empty means LEGACY_UNVERIFIED, with the anomalies joined by
        // "; " into the reason.
        val detectedAnomalies = detectRoomEntityAnomalies(entity)
        val state = persistenceState ?: if (detectedAnomalies.isEmpty()) {
            WorkoutSavePersistenceState.SAVED
        } else {
            WorkoutSavePersistenceState.LEGACY_UNVERIFIED
        }
        // The reason is chosen independently of the state. A caller who passes only a persistence
        // state still gets the anomaly-derived reason, and the reverse also holds.
        val conflictInfo = conflictReason ?: if (detectedAnomalies.isEmpty()) {
            "RECONSTRUCTED_FROM_VERIFIED_ROOM_MISSING_UI_CACHE"
        } else {
            "LEGACY_UNVERIFIED_ROOM_RECORD: ${detectedAnomalies.joinToString("; ")}"
        }

        val activeDurationSec = entity.activeDurationSec

        // Points whose latitude or longitude is NaN or infinite are dropped, so the mapped track
        // can be shorter than the input. Every kept point gets source type 1 and keeps its
        // original timestamp.
        val mappedTrackPoints = trajectoryPoints.mapNotNull { point ->
            if (point.latitudeWgs84.isFinite() && point.longitudeWgs84.isFinite()) {
                TaggedGpsTrackPoint(
                    latitudeWgs84 = point.latitudeWgs84,
                    longitudeWgs84 = point.longitudeWgs84,
                    sourceType = 1,
                    timestampMs = point.timestampMs
                )
            } else {
                null
            }
        }

        // Metrics the entity does not carry are filled with 0, 0.0, 0f or empty lists, and the
        // plan title is a fixed string. The label is formatted in the given zone, which is the
        // device default unless one is passed.
        return SavedWorkoutSessionRecord(
            sessionId = entity.sessionId,
            timestampLabel = formatUtcMsToTimestampLabel(entity.startTimeUtc, zoneId),
            durationSeconds = activeDurationSec, // 总时长取实体的活动用时
            activeDurationSec = activeDurationSec,
            pausedDurationSec = 0, // 实体未保存暂停时长
            effectiveFastWalkSeconds = entity.effectiveFastWalkSeconds,
            totalSteps = entity.totalSteps,
            gpsDistanceMeters = entity.totalDistanceMeters,
            caloriesKcal = entity.caloriesKcal,
            fatGrams = entity.fatGrams,
            carbsGrams = entity.carbsGrams,
            climbMeters = entity.elevationGainMeters,
            descentMeters = 0.0, // 实体未保存下降高度
            maxAltitudeMeters = 0.0,
            minAltitudeMeters = 0.0,
            avgCadenceSpm = 0,
            avgHeartRateBpm = 0,
            maxHeartRateBpm = 0,
            hrr60DropBpm = 0,
            spatialGaitCvPct = 0f,
            stepSourceMode = 0,
            trackPoints = mappedTrackPoints,
            altitudeSamples = emptyList(),
            altitudeMarkers = emptyList(),
            heartRateSamples = emptyList(),
            heartRateMarkers = emptyList(),
            planTitle = "信州大学标准 3+3 间歇快走",
            cadenceSamples = emptyList(),
            banisterTrimp = entity.banisterTrimp.safeRoundToInt(0),
            aerobicDecouplingPct = 0f,
            longitudinalMwdMeters = 0,
            estimatedStrideDistanceMeters = if (entity.totalDistanceMeters.isFinite() && entity.totalDistanceMeters >= 0.0) entity.totalDistanceMeters else 0.0,
            snapshotVersion = entity.snapshotVersion,
            persistenceState = state,
            lastSaveFailureReason = lastSaveFailureReason,
            startTimeUtcMs = entity.startTimeUtc,
            cumulativeBanisterTrimp = entity.banisterTrimp,
            prescriptionId = entity.prescriptionId,
            reconciliationConflictReason = conflictInfo
        )
    }

    /**
     * 实时训练看板卡路里入口：查询的会话与引擎当前会话一致时返回引擎权威能量值，否则走离线估算。
     */
    fun computeLiveWorkoutDisplayCalories(
        engine: IWalkingEngineService?,
        hasWorkoutStarted: Boolean,
        isCurrentSessionStepsQuery: Boolean,
        steps: Int,
        gpsDistM: Double = 0.0,
        cadenceSpm: Int = 105,
        ascentM: Double = 0.0,
        descentM: Double = 0.0,
        userWeightKg: Double = 68.0,
        naturalSlowStrideM: Double = 0.68,
        targetFastStrideM: Double = 0.76,
        slowTargetSpm: Int = 100,
        fastTargetSpm: Int = 130,
        querySessionId: String? = null
    ): Double {
        // The safe cast yields null for any other IWalkingEngineService implementation, which
        // selects the interface snapshot path below.
        val impl = engine as? WalkingEngineServiceImpl
        // The ID is empty when there is no engine, no telemetry value or no session ID, and every
        // blank ID fails the match checks below.
        val liveSessionId = engine?.liveTelemetry?.value?.sessionId.orEmpty()
        // 如果提供了 querySessionId，以 ID 绑定判断：
        //   - 匹配且训练已开始 → 返回引擎权威能量值
        //   - 不匹配或训练未开始 → 走离线估算
        // 未提供时按 isCurrentSessionStepsQuery 判定。
        val isQuerySession = if (querySessionId != null) {
            // When a query ID is given, isCurrentSessionStepsQuery is ignored. A blank query ID
            // always falls through to the offline estimate, even during a live workout.
            hasWorkoutStarted && engine != null && querySessionId.isNotBlank() && liveSessionId.isNotBlank() && querySessionId == liveSessionId
        } else {
            hasWorkoutStarted && isCurrentSessionStepsQuery && engine != null && liveSessionId.isNotBlank()
        }

        // The repeated engine null check lets the compiler smart-cast engine to non-null for the
        // interface call.
        if (isQuerySession && engine != null) {
            // The concrete engine exposes a dedicated display-energy getter; other implementations
            // report totalEnergyKcal from their metabolic snapshot.
            return if (impl != null) impl.getAuthoritativeDisplayEnergyKcal() else engine.getAuthoritativeMetabolicSnapshot().totalEnergyKcal
        }

        // Every argument is forwarded unchanged, so the offline estimate uses the same defaults as
        // this function when callers omit them.
        return computeOfflinePreviewCaloriesEstimate(
            steps = steps,
            gpsDistM = gpsDistM,
            cadenceSpm = cadenceSpm,
            ascentM = ascentM,
            descentM = descentM,
            userWeightKg = userWeightKg,
            naturalSlowStrideM = naturalSlowStrideM,
            targetFastStrideM = targetFastStrideM,
            slowTargetSpm = slowTargetSpm,
            fastTargetSpm = fastTargetSpm
        )
    }

    /**
     * Estimates walking energy without the engine. Stride is interpolated from cadence between the
     * slow and fast targets, distance is the larger of GPS and steps times stride, and speed sets
     * a per-kg-per-km cost. Worked example at 68 kg with 1000 steps, cadence 115 and no GPS: ratio
     * 0.5, stride 0.72 m, distance 0.72 km, speed 1.38 m/s, cost about 0.899 kcal per kg per km,
     * result about 44 kcal.
     */
    fun computeOfflinePreviewCaloriesEstimate(
        steps: Int,
        gpsDistM: Double = 0.0,
        cadenceSpm: Int = 105,
        ascentM: Double = 0.0,
        descentM: Double = 0.0,
        userWeightKg: Double = 68.0,
        naturalSlowStrideM: Double = 0.68,
        targetFastStrideM: Double = 0.76,
        slowTargetSpm: Int = 100,
        fastTargetSpm: Int = 130
    ): Double {
        // An idle state returns 0 only when both signals are empty: no steps and under 5 m of GPS
        // distance. With zero steps but 5 m or more, distance alone drives the estimate.
        if (steps <= 0 && gpsDistM < 5.0) return 0.0

        // 1. 计算 rawRatio 及动态步长插值
        val denom = (fastTargetSpm - slowTargetSpm).coerceAtLeast(10)
        // The denominator floor of 10 keeps the division positive when the fast target is not
        // above the slow one. Cadence below the slow target gives ratio 0, and above the fast
        // target gives 1.
        val rawRatio = ((cadenceSpm - slowTargetSpm).toDouble() / denom.toDouble()).coerceIn(0.0, 1.0)
        val liveEstimatedStrideM = (1.0 - rawRatio) * naturalSlowStrideM + rawRatio * targetFastStrideM

        // 2. 计算有效距离：取 GPS 距离与插值步长乘积的较大值
        val adjustedDistanceKm = (gpsDistM / 1000.0).coerceAtLeast(steps * liveEstimatedStrideM / 1000.0)

        // 3. 由步频与插值步长估算行进速度（m/s）
        val safeCadence = cadenceSpm.coerceAtLeast(75).toDouble()
        // Cadence is floored at 75 so a zero or low reading still yields a walking pace. The 0.6
        // to 2.6 m/s clamp bounds the quadratic cost term.
        val walkingSpeedMps = (safeCadence * liveEstimatedStrideM / 60.0).coerceIn(0.6, 2.6)

        // 4. 每公斤每公里能耗系数随速度平方增长，并限制在区间内
        val kcalPerKgKm = (0.68 + 0.115 * walkingSpeedMps * walkingSpeedMps).coerceIn(0.74, 1.08)

        // 5. 基础行走代谢消耗
        var calories = adjustedDistanceKm * userWeightKg * kcalPerKgKm

        // 6. 爬坡增益
        if (ascentM > 0.5) {
            // Climb of 0.5 m or less is ignored. Above that it adds linearly; for example, 20 m at
            // 68 kg adds about 9.2 kcal.
            calories += ascentM * userWeightKg * 0.0068
        }

        // 7. 下坡增益
        if (descentM > 1.0) {
            // Descent counts only above 1 m and uses a smaller per-metre factor than the climb.
            calories += descentM * userWeightKg * 0.0028
        }

        // The floor guards against negative results, for example from a negative weight or
        // negative stride arguments.
        return calories.coerceAtLeast(0.0)
    }

    /**
     * 会话激活时返回引擎权威账本的显示端能量；未激活时返回传入的离线估算值（不小于 0）。
     *
     * @param engine 服务端核心引擎实例
     * @param isSessionActive 会话是否处于激活态
     * @param fallbackOfflineKcal 离线估算回退值（默认 0.0）
     */
    fun computeLiveWorkoutDisplayCalories(
        engine: WalkingEngineServiceImpl,
        isSessionActive: Boolean,
        fallbackOfflineKcal: Double = 0.0
    ): Double {
        // Unlike the nullable-engine overload, this one trusts the caller's active flag and does
        // no session-ID matching.
        return if (isSessionActive) {
            engine.getAuthoritativeDisplayEnergyKcal()
        } else {
            // A negative fallback shows as 0.
            fallbackOfflineKcal.coerceAtLeast(0.0)
        }
    }

    /**
     * Builds the UI-facing workout record from the authoritative settlement.
     */
    fun buildUiRecordFromSettlement(
        settlement: AuthoritativeWorkoutSettlement,
        estimatedStrideDistanceMeters: Double = 0.0,
        prescriptionId: String = settlement.prescriptionId,
        persistenceState: WorkoutSavePersistenceState? = null,
        reconciliationConflictReason: String? = null
    ): UiWorkoutSessionRecord {
        val ledger = settlement.settledLedger
        // Uses the same active-time rule as the saved record, but this value fills
        // totalDurationSec, because no separate caller total exists on this path.
        val safeElapsedTotalSec = ledger.activeDurationSec.safeRoundToInt(0)
            .coerceAtLeast(settlement.finalSnapshot.elapsedTotalSec.coerceAtLeast(0))
        val state = persistenceState
            ?: if (settlement.isPersistedToDatabase) WorkoutSavePersistenceState.SAVED else WorkoutSavePersistenceState.PENDING_SAVE

        // The failure reason always starts as null; only applyPersistenceOutcome sets it, on a
        // failed save.
        return UiWorkoutSessionRecord(
            sessionId = settlement.sessionId,
            startTimeUtcMs = settlement.startTimeUtcMs,
            totalDurationSec = safeElapsedTotalSec,
            effectiveFastWalkSeconds = settlement.finalSnapshot.effectiveFastWalkSeconds,
            totalSteps = settlement.totalAcceptedSteps,
            totalDistanceMeters = settlement.totalDistanceMeters,
            estimatedStrideDistanceMeters = estimatedStrideDistanceMeters,
            elevationGainMeters = settlement.elevationGainMeters,
            caloriesKcal = ledger.totalEnergyKcal,
            fatGrams = ledger.totalFatGrams,
            carbsGrams = ledger.totalCarbsGrams,
            cumulativeBanisterTrimp = ledger.cumulativeBanisterTrimp,
            snapshotVersion = ledger.snapshotVersion,
            prescriptionId = prescriptionId,
            persistenceState = state,
            lastSaveFailureReason = null,
            reconciliationConflictReason = reconciliationConflictReason
        )
    }

    /**
     * Applies a save result to a UI record, first rebuilding it from the matching settlement if one is given.
     */
    fun applyPersistenceOutcome(
        record: UiWorkoutSessionRecord,
        saveResult: Result<*>,
        authoritativeSettlement: AuthoritativeWorkoutSettlement? = null
    ): UiWorkoutSessionRecord {
        // A rebuild happens only when the settlement belongs to the same session, so a stale or
        // foreign settlement cannot overwrite the record. The rebuild keeps the record's stride
        // estimate and conflict reason, and takes the prescription from the settlement.
        val rebuilt = if (authoritativeSettlement != null && authoritativeSettlement.sessionId == record.sessionId) {
            buildUiRecordFromSettlement(
                settlement = authoritativeSettlement,
                estimatedStrideDistanceMeters = record.estimatedStrideDistanceMeters,
                prescriptionId = authoritativeSettlement.prescriptionId,
                reconciliationConflictReason = record.reconciliationConflictReason
            )
        } else {
            record
        }

        // The state chosen during the rebuild is always replaced here, so the save result alone
        // decides the final state.
        return if (saveResult.isSuccess) {
            rebuilt.copy(
                persistenceState = WorkoutSavePersistenceState.SAVED,
                lastSaveFailureReason = null
            )
        } else {
            // A failed Result always carries an exception, but its message may be null, in which
            // case the fixed text is stored instead.
            rebuilt.copy(
                persistenceState = WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE,
                lastSaveFailureReason = saveResult.exceptionOrNull()?.message ?: "Room database persistence failed"
            )
        }
    }
}
