/*
 * Checks the engine's PcmHardwareClockMetronome under Robolectric (AudioTrack and vibrator
 * shadows): the click track at the workout's target cadence, the persisted mute, the accent haptic
 * and the blanking window the step filter reads, and ducking for a voice cue and for an SOS.
 */
package com.veltador.engine

import android.os.VibratorManager
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioHapticCoordinationBridge
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.StepEventSource
import com.veltador.core.api.StepObservation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PcmHardwareClockMetronomeTest {
    private lateinit var engine: WalkingEngineServiceImpl

    @Before
    fun setUp() = runBlocking {
        engine = freshEngine()
        engine.startIntervalWorkout(IwtPrescriptionConfig())
    }

    @After
    fun tearDown() = runBlocking<Unit> { engine.discardWorkout() }

    /** The click plays at the slow-phase target; muting silences it and survives a restart. */
    @Test
    fun clickTrackFollowsTheTargetAndMuteIsPersisted() {
        assertEquals(100, engine.metronome.currentTargetSpm())
        assertTrue(engine.metronome.synthesizeNextPcmFrameForVerification().any { it.toInt() != 0 })

        engine.setMetronomeMuted(true)
        assertTrue(engine.metronome.synthesizeNextPcmFrameForVerification().all { it.toInt() == 0 })

        runBlocking { engine.discardWorkout() }
        dropEngineSingleton(alsoDatabase = false)
        engine = WalkingEngineServiceImpl.getInstance(RuntimeEnvironment.getApplication())
        assertTrue(engine.metronome.isMuted())
    }

    /** With sound on, the accent beat vibrates and opens the window in which fallback steps are refused. */
    @Test
    fun audibleAccentVibratesAndBlanksFallbackSteps() {
        val vibrator = RuntimeEnvironment.getApplication().getSystemService(VibratorManager::class.java)!!.defaultVibrator
        engine.setMetronomeHapticEnabled(true)
        awaitTrue { shadowOf(vibrator).milliseconds == 115L }
        assertTrue(PcmHardwareClockMetronome.isHapticMotorRinging())

        val fallback = StepObservation(StepEventSource.ACCELEROMETER_FALLBACK, 50_000L, stepsDelta = 1, cadenceSpm = 100)
        assertEquals(0, engine.resolveDeduplicatedStepDelta(fallback, true))
        PcmHardwareClockMetronome.markHapticPulseBlankingWindow(0)
        assertEquals(1, engine.resolveDeduplicatedStepDelta(fallback, true))
    }

    /** A voice cue ducks the click and its restore lifts it; an SOS mutes it until its own restore. */
    @Test
    fun voiceCueDucksAndSosMutesUntilRestored() {
        engine.dispatchAudioPriorityAndDucking(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_FAST, customVoiceRestoreDelayMs = 100)
        assertEquals(0.25f, engine.metronome.getDuckingMultiplier())
        awaitTrue { engine.metronome.getDuckingMultiplier() == 1.0f }

        engine.dispatchAudioPriorityAndDucking(AudioPriorityLevel.P0_LIFE_SAFETY_SOS, PostureCueTrigger.HEART_RATE_DANGER, customSosRestoreDelayMs = 100)
        assertTrue(engine.metronome.isSafetyMuted())
        assertTrue(engine.metronome.synthesizeNextPcmFrameForVerification().all { it.toInt() == 0 })
        awaitTrue { !engine.metronome.isSafetyMuted() }
        assertFalse(engine.metronome.synthesizeNextPcmFrameForVerification().all { it.toInt() == 0 })

        // The bridge's SOS mute holds whatever gain comes with it.
        AudioHapticCoordinationBridge.dispatchMetronomeDucking(0.5f, isSafetySosMuted = true)
        assertTrue(engine.metronome.isSafetyMuted())
    }
}
