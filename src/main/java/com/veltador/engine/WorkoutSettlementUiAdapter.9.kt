/*
 * Builds one read-only statistics snapshot for the UI from four inputs: the live engine session,
 * frozen settlements not yet saved, stored Room entities, and UI records. Each finished session id
 * is claimed by the first source that holds it, in that order: settlements, then Room entities,
 * then UI records. A claimed session becomes either a persisted projection or a pending
 * projection, never both. Sessions that fail validation go only into separate legacy counters. The
 * live session is kept out of all of these and added only to today's slot and to the live totals.
 * Sessions are then grouped by local date in the given zone to build the seven-day arrays, an
 * activity bitmask and a streak.
 */
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.storage.WorkoutSessionEntity

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Stateless, so every result depends only on the arguments passed to
 * computeAuthoritativeAggregateStatsReadOnly.
 */
object WorkoutSettlementUiAdapter {

    /**
     * 统计投影的权威上游来源。
     */
    enum class AuthoritativeSourceType {
        ENGINE_LIVE_LEDGER,
        /**
         * Set on frozen settlements, and on UI records in the PENDING_SAVE or
         * SAVE_FAILED_RETRYABLE state that pass the anomaly check.
         */
        PENDING_FROZEN_SETTLEMENT,
        /**
         * Set explicitly on UI records in the SAVED state that have no anomalies.
         */
        VERIFIED_ROOM_ENTITY
    }

    /**
     * 将 Engine 当前实时值、待保存结算、Room 持久化记录与 UI 记录统一汇总为只读统计快照。
     */
    fun computeAuthoritativeAggregateStatsReadOnly(
        uiRecords: List<SavedWorkoutSessionRecord>,
        allPersistedRoomSessions: List<WorkoutSessionEntity>,
        pendingFrozenSettlements: List<AuthoritativeWorkoutSettlement>,
        activeEngine: IWalkingEngineService?,
        isWorkoutActive: Boolean,
        activeSessionFallbackSteps: Int,
        activeSessionFallbackAscentM: Double,
        activeSessionFallbackDescentM: Double,
        phoneAllDayHardwareSteps: Int,
        isPhoneHardwareStepSensorAvailable: Boolean,
        nowEpochUtcMs: Long,
        zoneId: ZoneId
    ): AuthoritativeAggregateStatsSnapshot {
        // Read once here, so all later live figures come from the same telemetry value. It is null
        // when there is no engine or no telemetry.
        val safeEngineTelemetry = activeEngine?.liveTelemetry?.value
        // When a workout is active, the engine's non-blank session id is used. Failing that, the
        // placeholder "ACTIVE_HOST_SESSION" is used when the host reports steps. For example,
        // active with null telemetry and 120 fallback steps gives the placeholder. Otherwise the
        // id is null, which means there is no live split.
        val activeSessionId = when {
            isWorkoutActive && safeEngineTelemetry != null && safeEngineTelemetry.sessionId.isNotBlank() ->
                safeEngineTelemetry.sessionId
            isWorkoutActive && activeSessionFallbackSteps > 0 -> "ACTIVE_HOST_SESSION"
            else -> null
        }
        // Every live figure below depends on this flag and is zero when it is false. Fat and
        // glucose depend on it indirectly, because the ledger is null when there is no live split.
        val canUseActiveSplit = activeSessionId != null
        val authoritativeActiveLedger = if (canUseActiveSplit) activeEngine?.authoritativeMetabolicSnapshot else null
        // Takes the concrete engine's counter first, then the telemetry counter, then 0. It then
        // keeps the larger of that and the host fallback, floored at 0. For example, engine 950
        // and fallback 1000 give 1000.
        val activeSteps = if (canUseActiveSplit) {
            (((activeEngine as? WalkingEngineServiceImpl)?.totalAcceptedSteps ?: safeEngineTelemetry?.totalAcceptedSteps ?: 0)
                .coerceAtLeast(activeSessionFallbackSteps))
                .coerceAtLeast(0)
        } else 0
        // Cumulative distance from the latest kinematics. NaN, infinite or negative values become
        // 0.
        val activeDistanceMeters = if (canUseActiveSplit) {
            (safeEngineTelemetry?.latestKinematics?.cumulativeDistanceMeters ?: 0.0)
                .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        } else 0.0
        // The engine's display energy takes priority over the ledger's total energy. The same NaN,
        // infinity and negative filter then applies.
        val activeCaloriesKcal = if (canUseActiveSplit) {
            (
                (activeEngine as? WalkingEngineServiceImpl)?.authoritativeDisplayEnergyKcal
                    ?: authoritativeActiveLedger?.totalEnergyKcal
                    ?: 0.0
            ).takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        } else 0.0
        // Glucose is taken from the ledger's carbs grams. Both values stay 0 when the ledger is
        // null.
        val activeFatGrams = (authoritativeActiveLedger?.totalFatGrams ?: 0.0)
            .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        val activeGlucoseGrams = (authoritativeActiveLedger?.totalCarbsGrams ?: 0.0)
            .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        // Uses the larger of the ledger's duration, rounded to whole seconds, and the iwtSnapshot
        // elapsed total. This means neither source alone can under-report the live duration.
        val activeDurationSec = if (canUseActiveSplit) {
            kotlin.math.max(
                (authoritativeActiveLedger?.activeDurationSec ?: 0.0).safeRoundToInt(0),
                safeEngineTelemetry?.iwtSnapshot?.elapsedTotalSec ?: 0
            ).coerceAtLeast(0)
        } else 0
        val activeFastWalkSec = if (canUseActiveSplit) {
            (safeEngineTelemetry?.iwtSnapshot?.effectiveFastWalkSeconds ?: 0).coerceAtLeast(0)
        } else 0
        // Integer division truncates, but a session with steps shows at least 1 minute. For
        // example, 45 s with 30 steps gives 1 minute, while 45 s with 0 steps gives 0.
        val activeDurationMinutes = if (activeDurationSec > 0) {
            (activeDurationSec / 60).coerceAtLeast(if (activeSteps > 0) 1 else 0)
        } else 0
        val activeFastWalkMinutes = if (activeFastWalkSec > 0) {
            (activeFastWalkSec / 60).coerceAtLeast(if (activeSteps > 0) 1 else 0)
        } else 0
        // Uses the larger of the telemetry elevation gain and the host fallback ascent, each
        // cleaned of NaN, infinite and negative values first.
        val activeElevationGainMeters = if (canUseActiveSplit) {
            kotlin.math.max(
                (safeEngineTelemetry?.latestKinematics?.cumulativeElevationGainMeters ?: 0.0)
                    .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0,
                activeSessionFallbackAscentM
                    .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
            )
        } else 0.0
        // Live descent comes only from the host fallback, since the telemetry values read here
        // carry no descent.
        val activeDescentMeters = if (canUseActiveSplit) {
            activeSessionFallbackDescentM.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        } else 0.0

        // Maps keyed by session id keep insertion order, and a later write for the same id
        // replaces the earlier one. legacyIds makes each unverified id add to the legacy sums only
        // once.
        val persistedById = LinkedHashMap<String, AuthoritativeSessionProjection>()
        val pendingById = LinkedHashMap<String, AuthoritativeSessionProjection>()
        val legacyIds = LinkedHashSet<String>()
        var legacySteps = 0
        var legacyDistanceMeters = 0.0
        var legacyCaloriesKcal = 0.0

        // Settlements are processed first so they win over Room and UI copies of the same id.
        // Blank ids, the live session and settlements already persisted are skipped; persisted
        // ones are expected to arrive as Room entities.
        pendingFrozenSettlements.forEach { settlement ->
            if (settlement.sessionId.isBlank()) return@forEach
            if (settlement.sessionId == activeSessionId) return@forEach
            if (settlement.isPersistedToDatabase) return@forEach
            // An invalid settlement is only counted in the legacy sums. Only positive step counts
            // are added there.
            if (!isValidAuthoritativeSettlement(settlement)) {
                if (legacyIds.add(settlement.sessionId)) {
                    legacySteps += settlement.totalAcceptedSteps.takeIf { it > 0 } ?: 0
                    legacyDistanceMeters += finiteNonNeg(settlement.totalDistanceMeters)
                    legacyCaloriesKcal += finiteNonNeg(settlement.settledLedger.totalEnergyKcal)
                }
                return@forEach
            }
            pendingById[settlement.sessionId] =
                AuthoritativeSessionProjection.fromSettlement(settlement, AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT)
        }

        // A Room entity is dropped when a pending settlement already claims its id. Because
        // persistedById is still empty at this point, persisted and pending stay disjoint.
        allPersistedRoomSessions.forEach { entity ->
            if (entity.sessionId.isBlank()) return@forEach
            if (entity.sessionId == activeSessionId) return@forEach
            if (pendingById.containsKey(entity.sessionId)) return@forEach
            // An invalid entity whose id is already in legacyIds adds nothing, so the legacy sums
            // never double-count one id.
            if (!isValidAuthoritativeRoomEntity(entity)) {
                if (legacyIds.add(entity.sessionId)) {
                    legacySteps += entity.totalSteps.takeIf { it > 0 } ?: 0
                    legacyDistanceMeters += finiteNonNeg(entity.totalDistanceMeters)
                    legacyCaloriesKcal += finiteNonNeg(entity.caloriesKcal)
                }
                return@forEach
            }
            persistedById[entity.sessionId] =
                AuthoritativeSessionProjection.fromRoomEntity(entity)
        }

        // UI records fill in only ids that no earlier source claimed, legacy ids included. The
        // start time is resolved with 0 as the fallback, and 0 later means the date is unknown.
        uiRecords.forEach { session ->
            if (session.sessionId.isBlank()) return@forEach
            if (session.sessionId == activeSessionId) return@forEach
            if (persistedById.containsKey(session.sessionId)) return@forEach
            if (pendingById.containsKey(session.sessionId)) return@forEach
            if (legacyIds.contains(session.sessionId)) return@forEach
            val anomalies = detectStandaloneRecordAnomalies(session)
            val sessionStartUtcMs = resolveRecordEpochUtcMs(session, 0L, zoneId)
            when (session.persistenceState) {
                // A clean SAVED record becomes a persisted projection. TRIMP prefers banisterTrimp
                // when it is finite and non-negative, otherwise the integer trimpScore. For
                // example, NaN and 42 give 42.0.
                WorkoutSavePersistenceState.SAVED -> {
                    if (anomalies.isEmpty()) {
                        persistedById[session.sessionId] = AuthoritativeSessionProjection(
                            sessionId = session.sessionId,
                            snapshotVersion = session.snapshotVersion,
                            startTimeUtcMs = sessionStartUtcMs,
                            sessionSteps = session.sessionSteps.coerceAtLeast(0),
                            activeWorkoutSec = session.activeWorkoutSec.coerceAtLeast(0),
                            effectiveFastWalkSec = session.effectiveFastWalkSec.coerceAtLeast(0),
                            authoritativeDistanceMeters = finiteNonNeg(session.fusedDistanceMeters),
                            elevationGainMeters = finiteNonNeg(session.ascentMeters),
                            caloriesKcal = finiteNonNeg(session.caloriesKcal),
                            fatBurnGrams = finiteNonNeg(session.fatBurnGrams),
                            glucoseOxidizedGrams = finiteNonNeg(session.glucoseOxidizedGrams),
                            dailyTrimpScore = session.banisterTrimp
                                .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
                                ?: session.trimpScore.coerceAtLeast(0).toDouble(),
                            linkedPrescriptionId = session.prescriptionId,
                            sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY
                        )
                    } else if (legacyIds.add(session.sessionId)) {
                        // A SAVED record with anomalies counts only toward the legacy sums.
                        legacySteps += session.sessionSteps.takeIf { it > 0 } ?: 0
                        legacyDistanceMeters += finiteNonNeg(session.fusedDistanceMeters)
                        legacyCaloriesKcal += finiteNonNeg(session.caloriesKcal)
                    }
                }
                // LEGACY_UNVERIFIED records always go to legacy, whatever the anomaly check would
                // say.
                WorkoutSavePersistenceState.LEGACY_UNVERIFIED -> {
                    if (legacyIds.add(session.sessionId)) {
                        legacySteps += session.sessionSteps.takeIf { it > 0 } ?: 0
                        legacyDistanceMeters += finiteNonNeg(session.fusedDistanceMeters)
                        legacyCaloriesKcal += finiteNonNeg(session.caloriesKcal)
                    }
                }
                // Records still saving, or awaiting a retry, count as pending when clean and as
                // legacy otherwise.
                WorkoutSavePersistenceState.PENDING_SAVE,
                WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE -> {
                    if (anomalies.isEmpty()) {
                        pendingById[session.sessionId] = AuthoritativeSessionProjection(
                            sessionId = session.sessionId,
                            snapshotVersion = session.snapshotVersion,
                            startTimeUtcMs = sessionStartUtcMs,
                            sessionSteps = session.sessionSteps.coerceAtLeast(0),
                            activeWorkoutSec = session.activeWorkoutSec.coerceAtLeast(0),
                            effectiveFastWalkSec = session.effectiveFastWalkSec.coerceAtLeast(0),
                            authoritativeDistanceMeters = finiteNonNeg(session.fusedDistanceMeters),
                            elevationGainMeters = finiteNonNeg(session.ascentMeters),
                            caloriesKcal = finiteNonNeg(session.caloriesKcal),
                            fatBurnGrams = finiteNonNeg(session.fatBurnGrams),
                            glucoseOxidizedGrams = finiteNonNeg(session.glucoseOxidizedGrams),
                            dailyTrimpScore = session.banisterTrimp
                                .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
                                ?: session.trimpScore.coerceAtLeast(0).toDouble(),
                            linkedPrescriptionId = session.prescriptionId,
                            sourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
                        )
                    } else if (legacyIds.add(session.sessionId)) {
                        legacySteps += session.sessionSteps.takeIf { it > 0 } ?: 0
                        legacyDistanceMeters += finiteNonNeg(session.fusedDistanceMeters)
                        legacyCaloriesKcal += finiteNonNeg(session.caloriesKcal)
                    }
                }
            }
        }

        // Every field is cleaned again while summing, so one bad value cannot turn a total into
        // NaN or a negative.
        val persistedSessionsEffective = persistedById.values.toList()
        val pendingSessionsEffective = pendingById.values.toList()
        val persistedSteps = persistedSessionsEffective.sumOf { it.sessionSteps.coerceAtLeast(0) }
        val persistedDistance = persistedSessionsEffective.sumOf { finiteNonNeg(it.authoritativeDistanceMeters) }
        val persistedKcal = persistedSessionsEffective.sumOf { finiteNonNeg(it.caloriesKcal) }
        val persistedFat = persistedSessionsEffective.sumOf { finiteNonNeg(it.fatBurnGrams) }
        val persistedGlucose = persistedSessionsEffective.sumOf { finiteNonNeg(it.glucoseOxidizedGrams) }
        val persistedActiveSec = persistedSessionsEffective.sumOf { it.activeWorkoutSec.coerceAtLeast(0) }
        val persistedFastWalkSec = persistedSessionsEffective.sumOf { it.effectiveFastWalkSec.coerceAtLeast(0) }
        val pendingSteps = pendingSessionsEffective.sumOf { it.sessionSteps.coerceAtLeast(0) }
        val pendingDistance = pendingSessionsEffective.sumOf { finiteNonNeg(it.authoritativeDistanceMeters) }
        val pendingKcal = pendingSessionsEffective.sumOf { finiteNonNeg(it.caloriesKcal) }
        val pendingFat = pendingSessionsEffective.sumOf { finiteNonNeg(it.fatBurnGrams) }
        val pendingGlucose = pendingSessionsEffective.sumOf { finiteNonNeg(it.glucoseOxidizedGrams) }
        val pendingActiveSec = pendingSessionsEffective.sumOf { it.activeWorkoutSec.coerceAtLeast(0) }
        val pendingFastWalkSec = pendingSessionsEffective.sumOf { it.effectiveFastWalkSec.coerceAtLeast(0) }

        // Legacy sessions are left out of the combined view, so they never reach the effective
        // totals, weekly arrays, streak or elevation.
        val allProjectionsEffective = persistedSessionsEffective + pendingSessionsEffective
        val allSessionCountEffective = allProjectionsEffective.size
        val allStepsEffective = persistedSteps + pendingSteps
        val allDistanceMetersEffective = persistedDistance + pendingDistance
        val allCaloriesEffective = persistedKcal + pendingKcal
        val allFatEffective = persistedFat + pendingFat
        val allGlucoseEffective = persistedGlucose + pendingGlucose
        val allActiveSecEffective = persistedActiveSec + pendingActiveSec
        val allFastWalkSecEffective = persistedFastWalkSec + pendingFastWalkSec
        // Sums truncated minutes per session, giving each session that has both time and steps at
        // least 1. For example, three 30 s sessions with steps give 3, although their 90 s total
        // is only 1 minute.
        val allActiveMinutesEffective = allProjectionsEffective.sumOf {
            (it.activeWorkoutSec.coerceAtLeast(0) / 60).coerceAtLeast(
                if (it.activeWorkoutSec > 0 && it.sessionSteps > 0) 1 else 0
            )
        }

        // last7Days runs oldest first, so index 0 is six days ago and index 6 is today. This
        // matches todayIndex below.
        val todayLocal = Instant.ofEpochMilli(nowEpochUtcMs).atZone(zoneId).toLocalDate()
        val last7Days = (6 downTo 0).map { todayLocal.minusDays(it.toLong()) }
        val dayIndexMap = last7Days.mapIndexed { index, date -> date to index }.toMap()
        val dailySteps = IntArray(7)
        val dailyFastWalkMin = IntArray(7)
        val dailyKcal = IntArray(7)
        val dailyFastWalkSec = IntArray(7)
        val dailyActiveMin = IntArray(7)
        // associateBy keeps the last UI record for a repeated id. These records supply the
        // fallback start times and the descent values.
        val sessionById = uiRecords.associateBy { it.sessionId }
        val activeDays = mutableSetOf<LocalDate>()
        var weekFastWalkSecSum = 0  // 本周快走秒数累计（秒精度）
        var devWeekStepsSum = 0
        var devWeekDistanceMeters = 0.0
        var devWeekKcalSum = 0.0
        var devWeekFatSum = 0.0
        var devWeekGlucoseSum = 0.0

        // A projection without a positive start time is skipped entirely. Active days are recorded
        // for any date, even outside the window, so the streak can reach further back. Only dates
        // inside the seven days feed the arrays and the dev week sums.
        allProjectionsEffective.forEach { projection ->
            val startUtcMs = if (projection.startTimeUtcMs > 0L) {
                projection.startTimeUtcMs
            } else {
                sessionById[projection.sessionId]?.let { resolveRecordEpochUtcMs(it, 0L, zoneId) } ?: 0L
            }
            if (startUtcMs <= 0L) return@forEach
            val sessionDate = Instant.ofEpochMilli(startUtcMs).atZone(zoneId).toLocalDate()
            if (projection.sessionSteps > 0 || projection.activeWorkoutSec > 0) {
                activeDays.add(sessionDate)
            }
            val idx = dayIndexMap[sessionDate] ?: return@forEach
            val steps = projection.sessionSteps.coerceAtLeast(0)
            val durSec = projection.activeWorkoutSec.coerceAtLeast(0)
            val fastSec = projection.effectiveFastWalkSec.coerceAtLeast(0)
            // Minutes and kcal are rounded per session, with a minimum of 1 when there are steps.
            // For example, 0.3 kcal with steps rounds to 0 and is raised to 1.
            val activeMin = (durSec / 60).coerceAtLeast(if (durSec > 0 && steps > 0) 1 else 0)
            val fastMin = (fastSec / 60).coerceAtLeast(if (fastSec > 0 && steps > 0) 1 else 0)
            val kcal = finiteNonNeg(projection.caloriesKcal)
            val kcalInt = kcal.safeRoundToInt(0).coerceAtLeast(if (steps > 0 && kcal > 0.0) 1 else 0)

            // Several sessions on the same date add into the same slot.
            dailySteps[idx] += steps
            dailyActiveMin[idx] += activeMin
            dailyKcal[idx] += kcalInt
            dailyFastWalkSec[idx] += fastSec
            dailyFastWalkMin[idx] += fastMin
            devWeekStepsSum += steps
            devWeekDistanceMeters += finiteNonNeg(projection.authoritativeDistanceMeters)
            devWeekKcalSum += kcal
            devWeekFatSum += finiteNonNeg(projection.fatBurnGrams)
            devWeekGlucoseSum += finiteNonNeg(projection.glucoseOxidizedGrams)
            weekFastWalkSecSum += fastSec
        }

        // 以持久化日状态为底座，当前 live session 只叠加到今日的副本上
        val todayIndex = 6
        // The live session alone is enough to mark today as active.
        if (activeSteps > 0 || activeDurationSec > 0) {
            activeDays.add(todayLocal)
        }
        // Live kcal follows the same rounding rule as stored sessions.
        val activeKcalInt = activeCaloriesKcal.safeRoundToInt(0)
            .coerceAtLeast(if (activeSteps > 0 && activeCaloriesKcal > 0.0) 1 else 0)
        // These are copies, so the base arrays stay free of live values. Both the base and the
        // live-inclusive versions are returned.
        val dailyStepsWithActive = dailySteps.toMutableList()
        dailyStepsWithActive[todayIndex] += activeSteps
        val dailyActiveMinWithActive = dailyActiveMin.toMutableList()
        dailyActiveMinWithActive[todayIndex] += activeDurationMinutes
        val dailyKcalWithActive = dailyKcal.toMutableList()
        dailyKcalWithActive[todayIndex] += activeKcalInt

        // Bit i is set when day i has steps or active minutes, so bit 6 means today. For example,
        // activity only yesterday and today gives 64 + 32 = 96.
        var dailyActiveMask = 0
        dailyStepsWithActive.forEachIndexed { index, value ->
            if (value > 0 || dailyActiveMinWithActive[index] > 0) {
                dailyActiveMask += (1 shl index)
            }
        }

        // 连续天数：从今天（今天无活动则从昨天）起向前数
        var streak = 0
        // Activity today, yesterday and three days ago gives a streak of 2. If neither today nor
        // yesterday is active, the pointer is null and the streak stays 0.
        var pointer: LocalDate? = if (activeDays.contains(todayLocal)) {
            todayLocal
        } else if (activeDays.contains(todayLocal.minusDays(1))) {
            todayLocal.minusDays(1)
        } else {
            null
        }
        while (pointer != null && activeDays.contains(pointer)) {
            streak += 1
            pointer = pointer.minusDays(1)
        }

        // Stored elevation comes from the projections, while live gain is added once on top.
        val totalElevationMeters =
            allProjectionsEffective.sumOf { finiteNonNeg(it.elevationGainMeters) } + activeElevationGainMeters
        // Projections carry no descent, so it is looked up on the UI record with the same id.
        // Sessions with no UI record add 0.
        val totalDescentMeters = allProjectionsEffective.sumOf { projection ->
            sessionById[projection.sessionId]?.let { finiteNonNeg(it.descentMeters) } ?: 0.0
        } + activeDescentMeters

        // The all-day hardware count is reported only when the sensor is available, and it never
        // goes below 0.
        val safeHardwareSteps = if (isPhoneHardwareStepSensorAvailable) {
            phoneAllDayHardwareSteps.coerceAtLeast(0)
        } else 0

        // 每日快走分钟：有秒数时按秒换算（至少 1 分钟），否则用逐会话分钟累计
        val safeWeekFastWalkMin = dailyFastWalkSec.mapIndexed { index, sec ->
            if (sec > 0) (sec / 60).coerceAtLeast(1) else dailyFastWalkMin[index]
        }
        // The week total converts the summed seconds once, so it can differ from the sum of the
        // daily values. For example, three 40 s sessions on different days give 2 minutes here,
        // but 1 + 1 + 1 = 3 across the daily entries.
        val safeWeekTotalMinSum = if (weekFastWalkSecSum > 0) (weekFastWalkSecSum / 60).coerceAtLeast(1) else dailyFastWalkMin.sum()

        // The arguments are positional, so their order must match the snapshot's constructor.
        // Distances are converted from meters to kilometres. Active and fast-walk minutes come
        // from summed seconds with a minimum of 1. Lists named WithActive include the live session
        // and the plain lists do not. Today's steps and minutes are read from index 6. The
        // fast-walk total adds the per-session daily minutes to the live minutes.
        return AuthoritativeAggregateStatsSnapshot(
            activeSessionId,
            activeSteps,
            activeDistanceMeters,
            activeCaloriesKcal,
            activeFatGrams,
            activeGlucoseGrams,
            activeDurationMinutes,
            activeFastWalkMinutes,
            persistedSessionsEffective.size,
            persistedSteps,
            persistedDistance,
            persistedKcal,
            persistedFat,
            persistedGlucose,
            persistedActiveSec,
            persistedFastWalkSec,
            pendingSessionsEffective.size,
            pendingSteps,
            pendingDistance,
            pendingKcal,
            pendingFat,
            pendingGlucose,
            pendingActiveSec,
            pendingFastWalkSec,
            legacyIds.size,
            legacySteps,
            legacyDistanceMeters,
            legacyCaloriesKcal,
            allSessionCountEffective,
            allStepsEffective,
            allDistanceMetersEffective / 1000.0,
            allCaloriesEffective,
            allFatEffective,
            allGlucoseEffective,
            if (allActiveSecEffective > 0) (allActiveSecEffective / 60).coerceAtLeast(1) else allActiveMinutesEffective,
            if (allFastWalkSecEffective > 0) (allFastWalkSecEffective / 60).coerceAtLeast(1) else 0,
            devWeekStepsSum,
            devWeekDistanceMeters / 1000.0,
            devWeekKcalSum,
            devWeekFatSum,
            devWeekGlucoseSum,
            safeWeekTotalMinSum,
            safeWeekFastWalkMin,
            dailySteps.toList(),
            dailyActiveMin.toList(),
            dailyKcal.toList(),
            dailyStepsWithActive,
            dailyActiveMinWithActive,
            dailyKcalWithActive,
            dailyActiveMask,
            dailyStepsWithActive[todayIndex],
            dailyStepsWithActive.sum(),
            allStepsEffective + activeSteps,
            dailyActiveMinWithActive[todayIndex],
            dailyActiveMinWithActive.sum(),
            allActiveMinutesEffective + activeDurationMinutes,
            dailyFastWalkMin.sum() + activeFastWalkMinutes,
            dailyKcalWithActive.sum(),
            totalElevationMeters,
            totalDescentMeters,
            streak,
            safeHardwareSteps,
            isPhoneHardwareStepSensorAvailable
        )
    }
}
