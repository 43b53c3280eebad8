/*
 * Tests the interval-walking state machine: phases advance second by second to completion, bad
 * prescriptions are rejected, and pause and the cue priority rules hold.
 */
package com.veltador.core.algorithm.iwt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JapaneseIntervalWalkingStateMachineTest {
    private val shortPlan = IwtPrescriptionConfig(slowDurationSec = 30, fastDurationSec = 30, totalSets = 2)

    private fun JapaneseIntervalWalkingStateMachine.walk(
        cadence: Int = 130,
        stride: Double = 0.8,
        alert: Boolean = false,
    ) = tickOneSecond(cadence, stride, isHrQualified = false, isHrSafetyAlert = alert, isHrConnected = true)

    @Test
    fun phasesAdvanceThroughSetsToCompletion() {
        val machine = JapaneseIntervalWalkingStateMachine(shortPlan)
        machine.start()
        val slow = (1..30).map { machine.walk() }.last()
        assertEquals(IwtPhaseType.SLOW_WALK, slow.currentPhase)
        assertEquals(100, slow.targetMetronomeSpm)
        assertEquals(90, slow.remainingTotalSec)

        val fast = machine.walk()
        assertEquals(IwtPhaseType.FAST_WALK, fast.currentPhase)
        assertEquals(PostureCueTrigger.PHASE_SWITCH_TO_FAST, fast.activePostureCue)
        assertEquals(130, fast.targetMetronomeSpm)
        assertEquals(1, fast.currentSetIndex)

        val secondSet = (32..61).map { machine.walk() }.last()
        assertEquals(2, secondSet.currentSetIndex)
        assertEquals(PostureCueTrigger.PHASE_SWITCH_TO_SLOW, secondSet.activePostureCue)

        val done = (62..120).map { machine.walk() }.last()
        assertEquals(IwtPhaseType.COMPLETED, done.currentPhase)
        assertEquals(shortPlan.totalDurationSec, done.elapsedTotalSec)
        assertEquals(0, done.remainingTotalSec)
        // Cadence 130 meets 92 % of the fast target, so every fast second counts.
        assertEquals(60, done.effectiveFastWalkSeconds)
    }

    @Test
    fun validationRejectsBadPrescriptions() {
        assertThrows(IllegalArgumentException::class.java) { IwtPrescriptionConfig(totalSets = 0).validateOrThrow() }
        assertThrows(IllegalArgumentException::class.java) {
            IwtPrescriptionConfig(slowTargetSpm = 140, fastTargetSpm = 120).validateOrThrow()
        }
        assertThrows(IllegalArgumentException::class.java) {
            IwtPrescriptionConfig(slowDurationSec = 10, fastDurationSec = 10).validateOrThrow()
        }
        assertEquals(1800, IwtPrescriptionConfig().validateOrThrow().totalDurationSec)
        // start() sanitizes: a 0-second slow leg gets a 30-second fast floor.
        val machine = JapaneseIntervalWalkingStateMachine(IwtPrescriptionConfig(slowDurationSec = -5, fastDurationSec = 0, totalSets = 1))
        machine.start()
        assertEquals(IwtPhaseType.FAST_WALK, machine.walk().currentPhase)
    }

    @Test
    fun pauseFreezesTimeAndCuesFollowPriority() {
        val machine = JapaneseIntervalWalkingStateMachine(shortPlan)
        machine.start()
        repeat(30) { machine.walk() }
        machine.pause()
        val paused = machine.walk()
        assertEquals(30, paused.elapsedTotalSec)
        assertTrue(paused.isPaused)
        machine.resume()
        // A safety alert beats the phase-switch cue on the first fast second.
        assertEquals(PostureCueTrigger.HEART_RATE_DANGER, machine.walk(alert = true).activePostureCue)
        // Floor 0.72 + 0.05; 0.70 is short, and the cue fires on the 12th short second.
        val shortStride = (1..12).map { machine.walk(stride = 0.70) }
        assertNull(shortStride[10].activePostureCue)
        assertEquals(PostureCueTrigger.STRIDE_TOO_SHORT, shortStride[11].activePostureCue)
        // Countdown beeps in the last 3 seconds of the leg.
        val tail = (14..30).map { machine.walk() }
        assertEquals(listOf(3, 2, 1), tail.takeLast(4).dropLast(1).map { it.countdownBeepSecond })
    }

    @Test
    fun intensityCueStillFiresAfterTyingWithTheStrideCue() {
        val machine = JapaneseIntervalWalkingStateMachine(IwtPrescriptionConfig(slowDurationSec = 30, fastDurationSec = 120, totalSets = 1))
        machine.start()
        repeat(31) { machine.walk() }
        // Short strides at 80 spm: both streaks run from the second fast second and meet on its 61st.
        val cues = (2..75).map { machine.walk(cadence = 80, stride = 0.70).activePostureCue }
        assertEquals(PostureCueTrigger.STRIDE_TOO_SHORT, cues[59])
        assertEquals(PostureCueTrigger.INTENSITY_TOO_LOW, cues[60])
    }
}
