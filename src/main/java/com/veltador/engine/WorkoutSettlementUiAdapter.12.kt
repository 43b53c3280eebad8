/*
 * Defines a value type that gathers every aggregate workout figure a screen might show into one
 * object. It is split into buckets: the live session, verified saved sessions, pending unsaved
 * sessions, legacy unverified sessions, combined completed totals, last-seven-day totals and daily
 * series, and phone-level step data. The code holds no state and has no methods, so nothing here
 * depends on call order. Being a data class, the snapshot gets structural equality, hashCode,
 * toString and copy from Kotlin.
 */
package com.veltador.engine

/**
 * The outer class has no members of its own and serves only as a namespace for the snapshot type.
 * Units differ between buckets. Saved and pending totals use meters and seconds, the live session
 * uses meters and minutes, and the combined and last-seven-day totals use kilometers and minutes.
 * Code that merges buckets must therefore convert, for example 1500 meters to 1.5 km or 180
 * seconds to 3 minutes. The live session id is the only nullable field, while its counters are
 * plain non-null numbers.
 */
class WorkoutSettlementUiAdapter {
    // Immutable snapshot of aggregate workout statistics.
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
