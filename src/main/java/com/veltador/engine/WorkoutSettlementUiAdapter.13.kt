/*
 * Holds one immutable data carrier that groups workout statistics into several sets: the live
 * session, saved totals, pending unsaved totals, legacy unverified totals, combined completed
 * totals, last-seven-day totals with per-day lists, today and weekly figures, ascent and descent,
 * streak and the phone's all-day step count. Nothing here computes or checks these numbers, so any
 * link between the groups, such as combined totals matching the sum of the others, depends on
 * whoever builds the snapshot.
 */
package com.veltador.engine

/**
 * Declares no state or methods of its own. The nested type is not marked inner, so callers can
 * create it without an instance of this class.
 */
class WorkoutSettlementUiAdapter {

    /**
     * Every field is a val, and copy returns a changed instance. Generated equals compares all
     * fields, including the lists by content. Many neighbouring parameters share the types Int or
     * Double, so swapped positional arguments still compile; passing named arguments avoids this.
     * Distances appear as both metres and kilometres across the groups, and only
     * activeLiveSessionId may be null.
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
