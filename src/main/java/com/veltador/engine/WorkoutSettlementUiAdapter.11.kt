/*
 * Holds one immutable snapshot of workout totals, split into live, verified-saved,
 * pending-unsaved, legacy and combined groups, plus last-seven-day series, streak and phone
 * step-sensor figures. Nothing here computes these values; whoever builds the snapshot must fill
 * every field except the sensor flag, which defaults to true. Units differ between groups:
 * per-session and per-group distances are in meters and durations in seconds, while combined and
 * seven-day totals use kilometers and minutes.
 */
package com.veltador.engine

/**
 * The class has no state or methods, so it only scopes the nested data class, which is not inner
 * and is built as WorkoutSettlementUiAdapter.AuthoritativeAggregateStatsSnapshot(...) without an
 * adapter instance. Being a data class, the snapshot compares by value and can be changed field by
 * field with copy. The daily lists are plain List<Int>, so neither their length nor their day
 * order is checked here.
 */
class WorkoutSettlementUiAdapter {

    // Aggregate workout totals split by live, verified, pending and legacy sessions.
    data class AuthoritativeAggregateStatsSnapshot(
        val activeLiveSessionId: String,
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
        val isPhoneHardwareStepSensorAvailable: Boolean = true,
    )

}
