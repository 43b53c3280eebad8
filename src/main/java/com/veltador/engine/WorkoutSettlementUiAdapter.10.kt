package com.veltador.engine

import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.SavedWorkoutSessionRecord
import java.time.LocalDate
import java.time.ZoneId

/**
 * Holds no state of its own, so its methods can be called in any order and from any thread that
 * the engine calls allow.
 */
class WorkoutSettlementUiAdapter {

    /**
     * Turns NaN, either infinity and any negative value into 0.0 and passes everything else
     * through, so 12.5 stays 12.5 while -3.2 and NaN both become 0.0.
     */
    private fun finiteNonNegative(value: Double): Double =
        if (value.isFinite() && value >= 0.0) value else 0.0

    /**
     * Suspend wrapper around [computeAuthoritativeAggregateStatsReadOnly] with the same output
     * ([AuthoritativeAggregateStatsSnapshot]). When [engine] is a [WalkingEngineServiceImpl], rows are loaded via
     * [WalkingEngineServiceImpl.syncAndGetAllPersistedRoomSessions] and
     * [WalkingEngineServiceImpl.getAllPendingFrozenSettlements]; otherwise both are empty.
     */
    suspend fun computeAuthoritativeAggregateStatsSuspend(
        engine: IWalkingEngineService,
        uiRecords: List<SavedWorkoutSessionRecord>,
        isWorkoutActive: Boolean = false,
        activeSessionFallbackSteps: Int = 0,
        activeSessionFallbackAscentM: Double = 0.0,
        activeSessionFallbackDescentM: Double = 0.0,
        phoneAllDayHardwareSteps: Int = 0,
        isPhoneHardwareStepSensorAvailable: Boolean = true,
        nowEpochUtcMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AuthoritativeAggregateStatsSnapshot {
        // The safe cast gives null for any other implementation of the interface, so both lookups
        // below short-circuit to empty lists instead of throwing.
        val svc = engine as? WalkingEngineServiceImpl
        // Runs before the pending lookup, and each call is awaited in turn, so the two lists are
        // not read concurrently.
        val sessions = svc?.syncAndGetAllPersistedRoomSessions() ?: emptyList()
        val pending = svc?.getAllPendingFrozenSettlements() ?: emptyList()
        // Arguments are passed by position, so their order must keep matching the parameter list
        // of the read-only function whenever that signature changes.
        return computeAuthoritativeAggregateStatsReadOnly(
            uiRecords,
            sessions,
            pending,
            engine,
            isWorkoutActive,
            activeSessionFallbackSteps,
            activeSessionFallbackAscentM,
            activeSessionFallbackDescentM,
            phoneAllDayHardwareSteps,
            isPhoneHardwareStepSensorAvailable,
            nowEpochUtcMs,
            zoneId,
        )
    }

    /**
     * Tries three sources in priority order (the record start time, then the first track point
     * with a timestamp, then a date at the front of the label) and returns the caller's fallback
     * only when all three fail.
     */
    fun resolveRecordEpochUtcMs(
        rec: SavedWorkoutSessionRecord,
        fallbackUtcMs: Long = 0L,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // A zero or negative start time counts as missing rather than as a real instant.
        if (rec.startTimeUtcMs > 0L) return rec.startTimeUtcMs
        // Takes the first positive timestamp in list order, not the smallest, so points stamped 0,
        // 0, 5000, 3000 resolve to 5000.
        val pointTs = rec.trackPoints.firstOrNull { it.timestampMs > 0L }?.timestampMs
        if (pointTs != null && pointTs > 0L) return pointTs
        // Fall back to a leading yyyy-MM-dd date in the label, taken at start of day.
        val ts = rec.timestampLabel.trim()
        // The length check keeps the character indexing in bounds, and only the year digits and
        // dash positions are checked here. Month and day characters are left for the parser, and
        // anything after the tenth character, such as a time part, is ignored.
        if (ts.length >= 10 &&
            ts[0].isDigit() && ts[1].isDigit() && ts[2].isDigit() && ts[3].isDigit() &&
            ts[4] == '-' && ts[7] == '-'
        ) {
            // An impossible date such as month 13 or day 32 makes the parser throw, and
            // runCatching turns that into null so the method moves on to the fallback.
            val parsed = runCatching { LocalDate.parse(ts.substring(0, 10)) }.getOrNull()
            if (parsed != null) {
                // Uses midnight in the given zone, so the same label gives different epoch values
                // under different zones. On a day where midnight falls in a daylight-saving gap,
                // atStartOfDay picks the first valid time of that day.
                return parsed.atStartOfDay(zoneId).toInstant().toEpochMilli()
            }
        }
        // The fallback defaults to 0L, so a caller that passes nothing gets 0 for a record with no
        // usable time.
        return fallbackUtcMs
    }

    /**
     * Aggregate workout stats: live session, verified saved, pending unsaved, legacy unverified and
     * combined totals, plus last-7-days breakdowns.
     */
    data class AuthoritativeAggregateStatsSnapshot(
        val activeLiveSessionId: String?,
        val activeLiveSessionSteps: Int,
        val activeLiveSessionDistanceMeters: Double,
        val activeLiveSessionCaloriesKcal: Double,
        val activeLiveSessionFatGrams: Double,
        val activeLiveSessionCarbsGrams: Double,
        val activeLiveSessionWorkoutMinutes: Int,
        val activeLiveSessionFastWalkMinutes: Int,
        val verifiedSavedSessionCount: Int,
        val verifiedSavedTotalSteps: Int,
        val verifiedSavedTotalDistanceMeters: Double,
        val verifiedSavedTotalCaloriesKcal: Double,
        val verifiedSavedTotalFatGrams: Double,
        val verifiedSavedTotalCarbsGrams: Double,
        val verifiedSavedTotalActiveSec: Int,
        val verifiedSavedTotalFastWalkSec: Int,
        val pendingUnsavedSessionCount: Int,
        val pendingUnsavedTotalSteps: Int,
        val pendingUnsavedTotalDistanceMeters: Double,
        val pendingUnsavedTotalCaloriesKcal: Double,
        val pendingUnsavedTotalFatGrams: Double,
        val pendingUnsavedTotalCarbsGrams: Double,
        val pendingUnsavedTotalActiveSec: Int,
        val pendingUnsavedTotalFastWalkSec: Int,
        val legacyUnverifiedSessionCount: Int,
        val legacyUnverifiedKnownSteps: Int,
        val legacyUnverifiedKnownDistanceMeters: Double,
        val legacyUnverifiedKnownCaloriesKcal: Double,
        val combinedCompletedSessionCount: Int,
        val combinedCompletedTotalSteps: Int,
        val combinedCompletedTotalDistanceKm: Double,
        val combinedCompletedTotalCaloriesKcal: Double,
        val combinedCompletedTotalFatGrams: Double,
        val combinedCompletedTotalCarbsGrams: Double,
        val combinedCompletedTotalActiveMinutes: Int,
        val combinedCompletedTotalFastWalkMinutes: Int,
        val last7DaysCompletedSteps: Int,
        val last7DaysCompletedDistanceKm: Double,
        val last7DaysCompletedCaloriesKcal: Double,
        val last7DaysCompletedFatGrams: Double,
        val last7DaysCompletedCarbsGrams: Double,
        val last7DaysCompletedFastWalkMinutes: Int,
        val dailyFastWalkMinutesLast7Days: List<Int>,
        val dailyStepsLast7Days: List<Int>,
        val dailyWorkoutMinutesLast7Days: List<Int>,
        val dailyCaloriesKcalLast7Days: List<Int>,
        val dailyStepsLast7DaysWithLive: List<Int>,
        val dailyWorkoutMinutesLast7DaysWithLive: List<Int>,
        val dailyCaloriesKcalLast7DaysWithLive: List<Int>,
        val activeDaysBitmaskLast7Days: Int,
        val completedTodaySteps: Int,
        val completedWeeklySteps: Int,
        val completedTotalStepsWithLive: Int,
        val completedTodayWorkoutMinutes: Int,
        val completedWeeklyWorkoutMinutes: Int,
        val completedTotalWorkoutMinutesWithLive: Int,
        val completedWeeklyFastWalkMinutes: Int,
        val completedWeeklyCaloriesKcal: Int,
        val totalAscentMetersWithLive: Double,
        val totalDescentMetersWithLive: Double,
        val currentConsecutiveStreakDays: Int,
        val phoneAllDayHardwareSteps: Int,
        val isPhoneHardwareStepSensorAvailable: Boolean
    )
}
