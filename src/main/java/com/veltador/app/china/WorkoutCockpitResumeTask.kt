/*
 * Resumes the workout through activity.walkingEngine, callable only from a coroutine.
 */
package com.veltador.app.china

class WorkoutCockpitResumeTask(private val activity: MainActivity) {

    suspend fun run() {
        activity.walkingEngine.resumeWorkout()
    }
}
