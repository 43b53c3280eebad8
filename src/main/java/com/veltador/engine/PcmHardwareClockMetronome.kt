/*
 * Generates a walking-cadence metronome as 16-bit mono PCM at 48 kHz and streams it to an
 * AudioTrack from one coroutine, with optional chord-based ambient accompaniment, countdown beeps
 * and vibration cues. Callers on any thread change tempo, mute, ducking, countdown and haptic
 * settings through atomics and companion volatiles, and the playback loop reads them once per
 * 960-sample frame, then applies them sample by sample. Click and beep waveforms are synthesized
 * once at construction. The loop mixes them, smooths the duck gain, soft-limits the sum and writes
 * the frame, so the blocking write paces beats by the audio clock. The companion tracks the newest
 * instance for the coordination bridge and keeps a monotonic deadline marking when the vibration
 * motor is still ringing; start must come before any audio, and stop cancels and joins the loop.
 */
package com.veltador.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.veltador.core.api.AudioHapticCoordinationBridge
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tanh
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Each construction registers itself as the active instance and rebinds both bridge callbacks, so
 * only the newest instance receives ducking and blanking calls.
 */
class PcmHardwareClockMetronome(
    context: Context? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * The application context is kept rather than the caller's context; null disables vibration
     * entirely because the vibrator lookup needs it.
     */
    private val appContext: Context? = context?.applicationContext
    /**
     * SupervisorJob keeps a failing playback coroutine from cancelling the scope, so start can
     * launch again later.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Non-null once a loop was launched; start and ensureStartedForPreview check isActive to avoid
     * a second loop, and stop clears it after joining.
     */
    private var playbackJob: Job? = null

    /**
     * Target steps per minute, clamped to 0..220 by every setter; 0 stops clicks and beat haptics
     * but the loop keeps running.
     */
    private val targetSpmAtomic = AtomicInteger(0)
    /**
     * When set, clicks, ambient audio and beeps fade to silence, and every beat, countdown and
     * phase haptic becomes allowed; while it is false only the accent beat pulse fires.
     */
    private val isMutedAtomic = AtomicBoolean(false)
    /**
     * Safety mute blocks countdowns and drives the duck target to zero; setDuckingMultiplier also
     * raises and clears it with hysteresis.
     */
    private val isSafetyMutedAtomic = AtomicBoolean(false)
    /**
     * Read each frame as the target that smoothedDuckGain follows; at or below 0.01 it counts as a
     * blocked phase.
     */
    private val duckingMultiplierAtomic = AtomicReference(1.0f) // range [0.0, 1.0]
    /**
     * The loop consumes it with getAndSet(0), so each request plays at most once; 1 selects the
     * final beep, 2 and 3 the ready beep.
     */
    private val pendingCountdownAtomic = AtomicInteger(0) // 倒數秒(3, 2, 1) 或 0
    /**
     * Haptics stay off until setHapticEnabled(true); every pulse method except the SOS waveform
     * checks it.
     */
    private val hapticEnabledAtomic = AtomicBoolean(false)

    /**
     * Resolved once; any failure or a missing context yields null, which makes every haptic method
     * return early.
     */
    private val vibrator: Vibrator? =
        runCatching {
            val ctx = appContext ?: return@runCatching null
            // Android 12 and later expose the vibrator through VibratorManager; older releases use
            // the deprecated vibrator service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }.getOrNull()

    /**
     * Alarm usage is attached to every pulse when this builds; if building fails, pulses are sent
     * without attributes.
     */
    private val hapticAudioAttributes: AudioAttributes? =
        runCatching {
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }.getOrNull()

    /**
     * Runs in declaration order, after the atomics above exist, so bridge callbacks that arrive at
     * once only touch state that is already initialized.
     */
    init {
        activeInstanceRef = this
        // The bridge passes a gain and a safety-mute flag; both go through the companion so they
        // reach whichever instance is currently active.
        AudioHapticCoordinationBridge.metronomeDuckingConsumer = { gain, isMuted ->
            applyArbitratedDucking(gain, isMuted)
        }
        // Lets other components extend the shared blanking deadline with their own vibration
        // windows.
        AudioHapticCoordinationBridge.hapticBlankingRecorder = { windowMs ->
            markHapticPulseBlankingWindow(windowMs)
        }
    }

    /**
     * Sends a prepared effect through the attribute-taking overload when attributes exist,
     * otherwise through the plain overload.
     */
    private fun dispatchHardwareVibration(
        vib: Vibrator,
        effect: VibrationEffect,
    ) {
        val attrs = hapticAudioAttributes
        if (attrs != null) {
            @Suppress("DEPRECATION")
            vib.vibrate(effect, attrs)
        } else {
            @Suppress("DEPRECATION")
            vib.vibrate(effect)
        }
    }

    // 預先合成木魚敲擊音與倒數提示音的 PCM
    private val accentClickPcm: ShortArray =
        synthesizeWoodblockClick(
            baseFreqHz = ACCENT_CLICK_FREQ_HZ,
            harmonicRatio = 1.58,
            durationSamples = ACCENT_CLICK_DURATION_SAMPLES,
            decayRate = 46.0,
            amplitude = 1.0,
        )
    /**
     * Normal beats use a lower pitch, a shorter 55 ms body against the accent's 65 ms, a faster
     * decay and a 0.92 peak, so the accent stands out.
     */
    private val normalClickPcm: ShortArray =
        synthesizeWoodblockClick(
            baseFreqHz = NORMAL_CLICK_FREQ_HZ,
            harmonicRatio = 1.42,
            durationSamples = NORMAL_CLICK_DURATION_SAMPLES,
            decayRate = 55.0,
            amplitude = 0.92,
        )
    /**
     * Co-play variants have lower peaks (0.78 and 0.72), decay faster and lean more on the
     * transient than on the body overtone; the loop picks them whenever music headroom or the
     * ambient synth is on.
     */
    private val coPlayAccentClickPcm: ShortArray =
        synthesizeWoodblockClick(
            baseFreqHz = ACCENT_CLICK_FREQ_HZ,
            harmonicRatio = 1.58,
            durationSamples = ACCENT_CLICK_DURATION_SAMPLES,
            decayRate = 52.0,
            amplitude = 0.78,
            bodyOvertoneWeight = 0.34,
            transientClickWeight = 0.36,
        )
    private val coPlayNormalClickPcm: ShortArray =
        synthesizeWoodblockClick(
            baseFreqHz = NORMAL_CLICK_FREQ_HZ,
            harmonicRatio = 1.42,
            durationSamples = NORMAL_CLICK_DURATION_SAMPLES,
            decayRate = 60.0,
            amplitude = 0.72,
            bodyOvertoneWeight = 0.34,
            transientClickWeight = 0.36,
        )
    /**
     * The ready beep lasts 6720 samples, 140 ms; the final beep lasts 10560 samples, 220 ms, at a
     * higher pitch and full scale.
     */
    private val countdownReadyBeepPcm: ShortArray = synthesizeCountdownBeep(COUNTDOWN_READY_FREQ_HZ, COUNTDOWN_READY_SAMPLES, 0.96)
    private val countdownFinalBeepPcm: ShortArray = synthesizeCountdownBeep(COUNTDOWN_GO_FREQ_HZ, COUNTDOWN_GO_SAMPLES, 1.0)

    /**
     * Vibrates once for a beat when haptics are enabled; the loop calls it for every beat while
     * muted and for the accent while the click is audible. Accents get 115 ms at amplitude 255
     * and other beats 42 ms at 180; the blanking window of 210 or 135 ms extends past the pulse
     * to cover motor ring-down.
     */
    private fun triggerBeatAccentHaptic(
        currentSpm: Int,
        isAccent: Boolean = true,
    ) {
        if (!hapticEnabledAtomic.get()) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return
        val durationMs = if (isAccent) 115L else 42L
        val amplitude = if (isAccent) 255 else 180
        val activeMs = if (isAccent) 210L else 135L
        // The deadline is set before vibrating, so readers see the window even when the vibration
        // call fails inside runCatching.
        markHapticPulseBlankingWindow(activeMs)
        runCatching {
            val effect = VibrationEffect.createOneShot(durationMs, amplitude)
            dispatchHardwareVibration(vib, effect)
        }
    }

    /**
     * Countdown pulse with the same enable and mute gate; the final second vibrates 180 ms with a
     * 275 ms window, earlier seconds 95 ms with a 190 ms window.
     */
    private fun triggerCountdownHaptic(isFinalSecond: Boolean) {
        if (!hapticEnabledAtomic.get() || !isMutedAtomic.get()) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return
        val durationMs = if (isFinalSecond) 180L else 95L
        val activeMs = if (isFinalSecond) 275L else 190L
        markHapticPulseBlankingWindow(activeMs)
        runCatching {
            val effect = VibrationEffect.createOneShot(durationMs, 255)
            dispatchHardwareVibration(vib, effect)
        }
    }

    /**
     * Starts the loop with the current target, which may be 0; with the ambient synth on, the loop
     * then plays at the standby preview tempo.
     */
    fun ensureStartedForPreview() {
        if (playbackJob?.isActive == true) return
        start(targetSpmAtomic.get())
    }

    /**
     * Always updates the target tempo, even while playing, so calling start on a running metronome
     * acts like updateTargetSpm; a new loop launches only if none is active. Synchronized, so two
     * threads starting at once launch one loop.
     */
    @Synchronized
    fun start(initialSpm: Int = 100) {
        targetSpmAtomic.set(initialSpm.coerceIn(0, 220))
        if (playbackJob?.isActive == true) return

        // The track and enhancer are local to this coroutine, so only the loop and its finally
        // block touch them.
        playbackJob =
            scope.launch {
                var audioTrack: AudioTrack? = null
                var loudnessEnhancer: LoudnessEnhancer? = null
                try {
                    // The buffer is at least 3840 bytes, two 960-sample frames of 16-bit audio; a
                    // failing or smaller platform minimum is raised to that.
                    val minBufferSize =
                        runCatching {
                            AudioTrack.getMinBufferSize(
                                SAMPLE_RATE_HZ,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                            )
                        }.getOrDefault(FRAME_BUFFER_SAMPLES * 4)
                            .coerceAtLeast(FRAME_BUFFER_SAMPLES * 4)
                    // If building fails the track stays null; the loop then still synthesizes
                    // frames but sleeps instead of writing.
                    audioTrack =
                        try {
                            AudioTrack
                                .Builder()
                                .setAudioAttributes(
                                    AudioAttributes
                                        .Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build(),
                                ).setAudioFormat(
                                    AudioFormat
                                        .Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(SAMPLE_RATE_HZ)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                        .build(),
                                ).setTransferMode(AudioTrack.MODE_STREAM)
                                .setBufferSizeInBytes(minBufferSize)
                                .build()
                        } catch (e: Exception) {
                            null
                        }

                    // Snapshots of the companion flags; each frame compares against them so the
                    // enhancer is retuned only on a change.
                    var observedCoPlayHeadroomEnabled = isMusicCoPlayHeadroomEnabled
                    var observedAmbientSynthEnabled = isAmbientChordSynthEnabled
                    runCatching {
                        audioTrack?.setVolume(AudioTrack.getMaxVolume())
                    }
                    // LoudnessEnhancer gain is in millibels: 750 (7.5 dB) for the plain metronome,
                    // 220 with music headroom, and 0 whenever the ambient synth runs.
                    runCatching {
                        audioTrack?.let { track ->
                            loudnessEnhancer =
                                LoudnessEnhancer(track.audioSessionId).apply {
                                    val engagedHeadroomEnabled = observedCoPlayHeadroomEnabled || observedAmbientSynthEnabled
                                    setTargetGain(
                                        if (observedAmbientSynthEnabled) {
                                            0
                                        } else if (engagedHeadroomEnabled) {
                                            COPLAY_LOUDNESS_GAIN_MB
                                        } else {
                                            METRONOME_LOUDNESS_GAIN_MB
                                        },
                                    )
                                    setEnabled(true)
                                }
                        }
                    }
                    // If play fails, the track never reports PLAYSTATE_PLAYING, so every frame
                    // takes the delay branch below.
                    runCatching { audioTrack?.play() }

                    // One frame is 960 samples, 20 ms at 48 kHz; all state declared below persists
                    // across frames so waveforms continue without seams.
                    val frameBuffer = ShortArray(FRAME_BUFFER_SAMPLES)
                    var nextClickIndex = 0
                    var activeClickPcm: ShortArray? = null
                    // Index of the beat being sounded, 0 for the accent; it advances only after a
                    // sample is fully mixed.
                    var beatInMeasure = 0
                    // 和弦進行所在小節，循環 0..3
                    var measureCounter = 0
                    // Per-sample follower of the duck target, giving click-free fades for ducking,
                    // muting and blocking.
                    var smoothedDuckGain = 1.0f
                    var activeCountdownPcm: ShortArray? = null
                    var nextCountdownIndex = 0
                    val twoPiD = PI * 2.0
                    val sampleDt = 1.0 / SAMPLE_RATE_HZ
                    // Samples since the last beat; 0 means a beat fires on the next sample, which
                    // gives an immediate click on start or when the tempo rises from 0.
                    var samplesSinceBeat = 0L
                    // Holds the ambient voice mix after one-pole smoothing and persists across
                    // samples and frames.
                    var ambientRms = 0.0
                    // Phases in radians for root, octave, third and fifth, kept below 2π and reset
                    // at the start of each measure.
                    val chordPhases = DoubleArray(4)
                    // Eight round-robin pluck voices; ages start at 10 s, past both voice
                    // lifetimes, so nothing sounds until a beat assigns a voice.
                    val melodyFreqs = DoubleArray(8) { 261.63 }
                    val melodyAgesSec = DoubleArray(8) { 10.0 }
                    val melodyPhases = DoubleArray(8)
                    var pluckNextVoice = 0
                    var bellPhase = 0.0

                    // Each pass renders one frame; cancellation is noticed at this check or inside
                    // delay, after which finally releases the audio objects.
                    while (isActive) {
                        val engagedCoPlayHeadroomEnabled = isMusicCoPlayHeadroomEnabled
                        val engagedAmbientChordSynthEnabled = isAmbientChordSynthEnabled
                        // Whenever either companion flag changes, the enhancer gain follows the
                        // same three-way rule used at creation.
                        if (engagedCoPlayHeadroomEnabled != observedCoPlayHeadroomEnabled ||
                            engagedAmbientChordSynthEnabled != observedAmbientSynthEnabled
                        ) {
                            observedCoPlayHeadroomEnabled = engagedCoPlayHeadroomEnabled
                            observedAmbientSynthEnabled = engagedAmbientChordSynthEnabled
                            runCatching {
                                loudnessEnhancer?.setTargetGain(
                                    when {
                                        engagedAmbientChordSynthEnabled -> 0
                                        engagedCoPlayHeadroomEnabled -> COPLAY_LOUDNESS_GAIN_MB
                                        else -> METRONOME_LOUDNESS_GAIN_MB
                                    },
                                )
                            }
                        }
                        val currentSpm = targetSpmAtomic.get()
                        // Clamped to the four ambient styles, 0 to 3.
                        val currentAmbientStyle = ambientChordStyleIndex.coerceIn(0, 3)
                        // Tempo for beat timing: the real target, else the standby preview tempo
                        // (80 to 180) when only the ambient synth is on, else 0 for no beats.
                        val ambientSpm =
                            if (currentSpm > 0) {
                                currentSpm
                            } else if (engagedAmbientChordSynthEnabled) {
                                standbyPreviewSpm.coerceIn(80, 180)
                            } else {
                                0
                            }
                        // From 115 SPM up, the faster chord set and the faster motif table are
                        // used.
                        val useFastAmbientStyle = ambientSpm >= 115
                        // Samples between beats; for example 120 SPM gives 48000 × 60 / 120 =
                        // 24000 samples (0.5 s), and 100 SPM gives 28800.
                        val samplesPerClick =
                            if (ambientSpm > 0) {
                                max(1, (SAMPLE_RATE_HZ * 60.0 / ambientSpm).roundToInt())
                            } else {
                                0
                            }

                        val isSafetyMutedRealtime = isSafetyMutedAtomic.get()
                        val dm = duckingMultiplierAtomic.get()
                        // Blocked when safety muted or ducked to 0.01 or less; blocking cancels
                        // countdowns and drives the duck target to 0.
                        val isPhaseTransitionBlocked = isSafetyMutedRealtime || dm <= 0.01f

                        // Consumed even while blocked, so a request that arrives during a blocked
                        // phase is dropped rather than replayed later.
                        val pendCount = pendingCountdownAtomic.getAndSet(0)
                        // A new request restarts the countdown waveform from its first sample,
                        // replacing one still playing.
                        if (pendCount in 1..3 && !isPhaseTransitionBlocked) {
                            activeCountdownPcm =
                                if (pendCount == 1) {
                                    countdownFinalBeepPcm
                                } else {
                                    countdownReadyBeepPcm
                                }
                            nextCountdownIndex = 0
                            val isFinal = pendCount == 1
                            triggerCountdownHaptic(isFinal)
                        } else if (isPhaseTransitionBlocked) {
                            activeCountdownPcm = null
                            nextCountdownIndex = 0
                        }

                        // Target for smoothedDuckGain: the clamped ducking value, or 0 when muted
                        // or blocked.
                        val safeDm =
                            if (!isMutedAtomic.get() && !isPhaseTransitionBlocked) {
                                duckingMultiplierAtomic
                                    .get()
                                    .coerceIn(0.0f, 1.0f)
                            } else {
                                0f
                            }

                        // Each iteration mixes click, ambient and countdown into one sample, then
                        // soft-limits it.
                        for (i in 0 until FRAME_BUFFER_SAMPLES) {
                            val dmStep = 0.025f
                            // Moves 2.5% of the remaining gap per sample; going from 1 toward 0 it
                            // is near 0.36 after 40 samples and practically 0 well before the
                            // frame ends.
                            smoothedDuckGain += (safeDm - smoothedDuckGain) * dmStep

                            var mixedSample = 0
                            var beatStarted = false
                            // 拍位在本樣本處理完後才前進
                            val nextBeatInMeasure: Int
                            if (samplesPerClick > 0) {
                                // A beat fires on the first sample after a reset, or once the
                                // count reaches samplesPerClick; after a tempo increase mid-beat
                                // the count may already exceed the new interval, so the beat fires
                                // at once.
                                if (samplesSinceBeat == 0L || samplesSinceBeat >= samplesPerClick) {
                                    val isAccentBeat = beatInMeasure == 0
                                    if (isAccentBeat) {
                                        // Advances on every accent, so the first measure after
                                        // start uses chord 1, not 0: the counter goes from 0 to 1
                                        // on the first accent.
                                        measureCounter = (measureCounter + 1) % 4
                                    }

                                    // Each beat restarts its click from sample 0, cutting off any
                                    // click still sounding.
                                    activeClickPcm =
                                        if (engagedCoPlayHeadroomEnabled || engagedAmbientChordSynthEnabled) {
                                            if (isAccentBeat) coPlayAccentClickPcm else coPlayNormalClickPcm
                                        } else {
                                            if (isAccentBeat) accentClickPcm else normalClickPcm
                                        }
                                    // Beat haptics fire only for a real target tempo, never for
                                    // the standby ambient preview.
                                    if (currentSpm > 0) {
                                        if (!isPhaseTransitionBlocked && hapticEnabledAtomic.get()) {
                                            if (isMutedAtomic.get() || (isAccentBeat && smoothedDuckGain > 0.25f)) {
                                                triggerBeatAccentHaptic(ambientSpm, isAccentBeat)
                                            }
                                        }
                                    }
                                    // Computed here but stored into beatInMeasure only after
                                    // mixing, so the ambient code below still sees the beat that
                                    // just began.
                                    nextBeatInMeasure = (beatInMeasure + 1) % BEATS_PER_MEASURE
                                    beatStarted = true
                                    // Reset, then incremented just below, so the count reads 1 on
                                    // the beat sample and reaches samplesPerClick exactly one
                                    // interval later.
                                    samplesSinceBeat = 0L
                                    nextClickIndex = 0
                                } else {
                                    nextBeatInMeasure = beatInMeasure
                                }
                                samplesSinceBeat++
                            } else {
                                // With no tempo the counters stay at zero, so the next nonzero
                                // tempo begins on an accent immediately.
                                samplesSinceBeat = 0L
                                nextBeatInMeasure = 0
                            }

                            val cp = activeClickPcm
                            if (cp != null) {
                                // The click ends by being set to null on the first sample past its
                                // end, so that sample carries no click.
                                if (nextClickIndex < cp.size) {
                                    mixedSample += (cp[nextClickIndex] * smoothedDuckGain).roundToInt()
                                    nextClickIndex++
                                } else {
                                    activeClickPcm = null
                                }
                            }

                            // Ambient synthesis runs only with the synth flag, a tempo and audible
                            // gain; below 0.005 gain its voices and phases pause, then resume when
                            // the gain returns.
                            if (engagedAmbientChordSynthEnabled &&
                                samplesPerClick > 0 &&
                                smoothedDuckGain > 0.005f
                            ) {
                                // beatPhase runs from 0 to 1 across the beat, and timeSec is the
                                // time since the beat started.
                                val beatPhase = (samplesSinceBeat.toDouble() / samplesPerClick.toDouble()).coerceIn(0.0, 1.0)
                                val timeSec = samplesSinceBeat.toDouble() * sampleDt
                                // Position within the four-beat measure; for example beat 2
                                // halfway through gives (2 + 0.5) / 4 = 0.625.
                                val measurePhase =
                                    (
                                        ((beatInMeasure.toDouble() + beatPhase) / BEATS_PER_MEASURE.toDouble())
                                    ).coerceIn(0.0, 1.0)
                                // Raised-cosine fade over the first and last 6% of each measure;
                                // at measurePhase 0.03 it is 0.5 - cos(π/2) × 0.5 = 0.5, and it is
                                // 1.0 between 0.06 and 0.94.
                                val measureEnvelope =
                                    if (measurePhase < 0.06) {
                                        0.5 - cos((measurePhase / 0.06) * PI) * 0.5
                                    } else if (measurePhase > 0.94) {
                                        0.5 - cos(((1.0 - measurePhase) / 0.06) * PI) * 0.5
                                    } else {
                                        1.0
                                    }
                                // Ages advance only while this block runs, so voice envelopes
                                // freeze while the ambient synth is paused.
                                for (melodyIx in 0 until 8) {
                                    melodyAgesSec[melodyIx] += sampleDt
                                }

                                // Each measure picks a root, its octave, a third and a fifth from
                                // a four-measure cycle indexed by measureCounter, with separate
                                // sets for slow and fast tempos.
                                val rootHz: Double
                                val octaveHz: Double
                                val thirdHz: Double
                                val fifthHz: Double
                                if (useFastAmbientStyle) {
                                    when (measureCounter) {
                                        0 -> {
                                            rootHz = 146.83
                                            octaveHz = 293.66
                                            thirdHz = 349.23
                                            fifthHz = 440.00
                                        }

                                        1 -> {
                                            rootHz = 116.54
                                            octaveHz = 233.08
                                            thirdHz = 293.66
                                            fifthHz = 349.23
                                        }

                                        2 -> {
                                            rootHz = 174.61
                                            octaveHz = 349.23
                                            thirdHz = 440.00
                                            fifthHz = 523.25
                                        }

                                        else -> {
                                            rootHz = 130.81
                                            octaveHz = 261.63
                                            thirdHz = 329.63
                                            fifthHz = 392.00
                                        }
                                    }
                                } else {
                                    when (measureCounter) {
                                        0 -> {
                                            rootHz = 130.81
                                            octaveHz = 261.63
                                            thirdHz = 329.63
                                            fifthHz = 392.00
                                        }

                                        1 -> {
                                            rootHz = 98.00
                                            octaveHz = 196.00
                                            thirdHz = 246.94
                                            fifthHz = 293.66
                                        }

                                        2 -> {
                                            rootHz = 110.00
                                            octaveHz = 220.00
                                            thirdHz = 261.63
                                            fifthHz = 329.63
                                        }

                                        else -> {
                                            rootHz = 87.31
                                            octaveHz = 174.61
                                            thirdHz = 220.00
                                            fifthHz = 261.63
                                        }
                                    }
                                }

                                // Phases restart at the top of each measure, so every chord begins
                                // at zero phase.
                                if (beatStarted && beatInMeasure == 0) {
                                    java.util.Arrays.fill(chordPhases, 0.0)
                                }
                                val chordHz = doubleArrayOf(rootHz, octaveHz, thirdHz, fifthHz)
                                for (note in 0 until 4) {
                                    // The per-sample phase step is f × 2π / 48000, about 0.0576
                                    // rad at 440 Hz.
                                    chordPhases[note] += chordHz[note] * twoPiD * sampleDt
                                    if (chordPhases[note] >= twoPiD) chordPhases[note] -= twoPiD
                                }

                                // Each beat claims the next of eight voices in turn, with and 7
                                // wrapping 7 back to 0, and restarts its pitch, age and phase; the
                                // bell glide restarts as well.
                                if (beatStarted) {
                                    val idx = pluckNextVoice
                                    pluckNextVoice = (pluckNextVoice + 1) and 7
                                    val pluckHz =
                                        if (currentAmbientStyle != 3) {
                                            when (beatInMeasure) {
                                                0 -> octaveHz
                                                1 -> thirdHz
                                                2 -> fifthHz
                                                else -> octaveHz * 2.0
                                            }
                                        } else {
                                            // Style 3 walks an eight-note motif; measureCounter ×
                                            // 4 mod 8 is 0 or 4, so alternate measures play its
                                            // first and second halves, e.g. measure 1 beat 2 gives
                                            // index 6.
                                            val motifIndex = (measureCounter * 4 + beatInMeasure) % 8
                                            if (useFastAmbientStyle) {
                                                arrayOf(587.33, 659.25, 783.99, 880.0, 1046.5, 880.0, 783.99, 659.25)[motifIndex]
                                            } else {
                                                arrayOf(523.25, 587.33, 659.25, 783.99, 880.0, 659.25, 587.33, 523.25)[motifIndex]
                                            }
                                        }
                                    melodyFreqs[idx] = pluckHz
                                    melodyAgesSec[idx] = 0.0
                                    melodyPhases[idx] = 0.0
                                    bellPhase = 0.0
                                }

                                // Raised cosine over the beat: 0 at the beat, 1 at mid-beat, back
                                // to 0 at the next beat.
                                val progression = 0.5 - cos(beatPhase * twoPiD) * 0.5
                                val ambientSample: Double =
                                    when (currentAmbientStyle) {
                                        // Style 0: a pad of octave, third and fifth with light
                                        // second harmonics, over a root bass weighted 0.52 on
                                        // beats 1 and 3 (counted from 0) and 1.0 on beats 0 and 2.
                                        0 -> {
                                            val padSample =
                                                (
                                                    sin(chordPhases[1]) + sin(chordPhases[1] * 2.0) * 0.14 +
                                                        (sin(chordPhases[2]) + sin(chordPhases[2] * 2.0) * 0.12) * 0.82 +
                                                        (sin(chordPhases[3]) + sin(chordPhases[3] * 2.0) * 0.1) * 0.72
                                                ) * 0.14 * ((0.38 * progression + 0.62) * measureEnvelope)
                                            val bassWeight =
                                                (progression * 0.65 + 0.35) *
                                                    (if (beatInMeasure != 0 && beatInMeasure != 2) 0.52 else 1.0) *
                                                    measureEnvelope
                                            padSample + (sin(chordPhases[0]) + sin(chordPhases[0] * 2.0) * 0.25) * 0.20 * bassWeight
                                        }

                                        // Style 1: decaying plucks from the voice pool, each
                                        // windowed by sin² over 1.45 s so it starts and ends at
                                        // zero, over a root bass that swells with the beat.
                                        1 -> {
                                            var pluckSum = 0.0
                                            for (pluckVoice in 0 until 8) {
                                                val ageSec = melodyAgesSec[pluckVoice]
                                                if (ageSec >= 1.45) continue
                                                melodyPhases[pluckVoice] += melodyFreqs[pluckVoice] * twoPiD * sampleDt
                                                if (melodyPhases[pluckVoice] >= twoPiD) melodyPhases[pluckVoice] -= twoPiD
                                                val window = sin(ageSec / 1.45 * PI)
                                                val windowSq = window * window
                                                val body = exp(-ageSec * 2.6) * windowSq
                                                val brightTransient = windowSq * exp(-ageSec * 5.0)
                                                pluckSum += (sin(melodyPhases[pluckVoice]) * body + sin(melodyPhases[pluckVoice] * 2.0) * 0.20 * brightTransient) * 0.24
                                            }
                                            pluckSum +
                                                (
                                                    sin(chordPhases[0]) + sin(chordPhases[0] * 2.0) * 0.22
                                                ) * 0.16 * (progression * 0.55 + 0.45) * measureEnvelope
                                        }

                                        // Style 2: a 0.22 s bell whose pitch glides from 130 Hz at
                                        // the beat (68 + 62) down toward 62 Hz, over a bass and a
                                        // pad that pulses on beats 1 and 3.
                                        2 -> {
                                            var bellSample = 0.0
                                            if (timeSec < 0.22) {
                                                bellPhase += (exp(-timeSec * 32.0) * 68.0 + 62.0) * twoPiD * sampleDt
                                                if (bellPhase >= twoPiD) bellPhase -= twoPiD
                                                val envelope = sin((timeSec / 0.22) * PI)
                                                bellSample = 0.26 * (sin(bellPhase) * (envelope * envelope) * exp(-timeSec * 12.0))
                                            }
                                            val bassSample =
                                                (
                                                    sin(chordPhases[0]) + sin(chordPhases[0] * 2.0) * 0.28
                                                ) * 0.18 * (0.58 * progression + 0.42) * measureEnvelope
                                            val padWobble = if (beatInMeasure == 1 || beatInMeasure == 3) progression * 0.65 + 0.35 else 0.35
                                            bellSample + bassSample +
                                                (
                                                    sin(chordPhases[1]) + sin(chordPhases[2]) * 0.8 + sin(chordPhases[3]) * 0.7
                                                ) * 0.12 * padWobble * measureEnvelope
                                        }

                                        else -> {
                                            // Any other style index, which is only 3 after
                                            // clamping, uses longer 1.55 s voices with slower
                                            // decay, over the root and the third.
                                            var gongSum = 0.0
                                            for (gongVoice in 0 until 8) {
                                                val ageSec = melodyAgesSec[gongVoice]
                                                if (ageSec >= 1.55) continue
                                                melodyPhases[gongVoice] += melodyFreqs[gongVoice] * twoPiD * sampleDt
                                                if (melodyPhases[gongVoice] >= twoPiD) melodyPhases[gongVoice] -= twoPiD
                                                val window = sin((ageSec / 1.55) * PI)
                                                val windowSq = window * window
                                                val env = exp(-ageSec * 2.4) * windowSq
                                                val strike = windowSq * exp(-ageSec * 5.2)
                                                gongSum += (sin(melodyPhases[gongVoice]) * env + sin(melodyPhases[gongVoice] * 2.0) * 0.16 * strike) * 0.22
                                            }
                                            gongSum + (sin(chordPhases[0]) + sin(chordPhases[2]) * 0.5) * 0.12 * measureEnvelope
                                        }
                                    }
                                val ambientSlewRate = 0.26
                                // One-pole smoothing with coefficient 0.26 softens
                                // sample-to-sample steps in the ambient mix.
                                ambientRms += (ambientSample - ambientRms) * ambientSlewRate
                                val ambientOutputGain = 15800.0
                                // Scaled to the 16-bit range and by the same smoothed duck gain as
                                // the click.
                                mixedSample += (ambientOutputGain * ambientRms * smoothedDuckGain).roundToInt()
                            }

                            val cde = activeCountdownPcm
                            if (cde != null) {
                                if (nextCountdownIndex < cde.size && !isPhaseTransitionBlocked) {
                                    // A countdown beep keeps at least 0.92 gain so it stays clear
                                    // while ducked, but it is silenced when muted.
                                    val safeBeepGain =
                                        if (isMutedAtomic.get() || isPhaseTransitionBlocked) {
                                            0f
                                        } else {
                                            max(smoothedDuckGain, 0.920f)
                                        }
                                    mixedSample += (cde[nextCountdownIndex] * safeBeepGain).roundToInt()
                                    nextCountdownIndex++
                                } else {
                                    activeCountdownPcm = null
                                }
                            }

                            // Soft limiter: beyond ±26000 the excess passes through tanh scaled by
                            // 6200, so output approaches ±32200 without reaching it; for example
                            // 30000 has excess 4000, tanh(0.645) ≈ 0.568, giving 26000 + 3524 =
                            // 29524.
                            val softLimitThreshold = 26000
                            val softLimitScale = 6200.0
                            mixedSample =
                                when {
                                    mixedSample > softLimitThreshold -> {
                                        val overflow = mixedSample - softLimitThreshold
                                        softLimitThreshold + (tanh(overflow / softLimitScale) * softLimitScale).roundToInt()
                                    }

                                    mixedSample < -softLimitThreshold -> {
                                        val negativeOverflow = -mixedSample - softLimitThreshold
                                        -softLimitThreshold - (tanh(negativeOverflow / softLimitScale) * softLimitScale).roundToInt()
                                    }

                                    else -> {
                                        mixedSample
                                    }
                                }
                            // The final clamp keeps the value in the 16-bit range before narrowing
                            // to Short.
                            frameBuffer[i] = mixedSample.coerceIn(-32768, 32767).toShort()
                            beatInMeasure = nextBeatInMeasure
                        }

                        // In streaming mode the write blocks until the track has room, which paces
                        // the loop by the audio clock; without a playing track, a 20 ms delay, one
                        // frame's length, sets the pace.
                        if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack?.write(
                                frameBuffer,
                                0,
                                frameBuffer.size,
                            )
                        } else {
                            delay(20)
                        }
                    }
                } finally {
                    // The enhancer is released before the track in its own runCatching, so a
                    // failure there does not skip stopping and releasing the track; this also runs
                    // on cancellation.
                    runCatching { loudnessEnhancer?.release() }
                    runCatching {
                        audioTrack?.stop()
                        audioTrack?.release()
                    }
                }
            }
    }

    /**
     * Clamped to 0..220; the loop picks it up at the next frame, within about 20 ms.
     */
    fun updateTargetSpm(spm: Int) {
        targetSpmAtomic.set(spm.coerceIn(0, 220))
    }

    fun currentTargetSpm(): Int = targetSpmAtomic.get()

    /**
     * Hysteresis on the safety mute: 0.01 or less sets it and drops any pending countdown, 0.15 or
     * more clears it, and values in between keep the previous state; e.g. 0.005 then 0.1 stays
     * muted.
     */
    fun setDuckingMultiplier(duckingMultiplier: Float) {
        val clamped = duckingMultiplier.coerceIn(0f, 1f)
        duckingMultiplierAtomic.set(clamped)

        if (clamped <= 0.01f) {
            isSafetyMutedAtomic.set(true)
            pendingCountdownAtomic.set(0)
        } else if (clamped >= 0.15f) {
            isSafetyMutedAtomic.set(false)
        }
    }

    fun getDuckingMultiplier(): Float = duckingMultiplierAtomic.get()

    /**
     * Setting the mute also discards a pending countdown; clearing it leaves the pending value
     * untouched.
     */
    fun setSafetyMuted(safetyMuted: Boolean) {
        isSafetyMutedAtomic.set(safetyMuted)
        if (safetyMuted) {
            pendingCountdownAtomic.set(0)
        }
    }

    fun isSafetyMuted(): Boolean = isSafetyMutedAtomic.get()

    fun setMuted(muted: Boolean) {
        isMutedAtomic.set(muted)
    }

    fun isMuted(): Boolean = isMutedAtomic.get()

    /**
     * Disabling clears the shared blanking deadline, including windows recorded by other
     * components through the bridge.
     */
    fun setHapticEnabled(enabled: Boolean) {
        hapticEnabledAtomic.set(enabled)
        if (!enabled) {
            markHapticPulseBlankingWindow(0L)
        }
    }

    /**
     * Requests are dropped while blocked; values outside 1..3 are ignored and leave any pending
     * request in place.
     */
    fun triggerCountdownBeep(remainingSecond: Int) {
        if (isSafetyMutedAtomic.get() || duckingMultiplierAtomic.get() <= 0.01f) {
            pendingCountdownAtomic.set(0)
            return
        }
        if (remainingSecond in 1..3) {
            pendingCountdownAtomic.set(remainingSecond)
        }
    }

    fun getPendingCountdownSecond(): Int = pendingCountdownAtomic.get()

    /**
     * Builds one frame from the same state without the loop or a track: it consumes a pending
     * countdown and places an accent click from sample 0 when a tempo is set and nothing mutes it.
     * It keeps no beat position, applies the duck target directly without smoothing, has no
     * ambient synth and is not soft-limited.
     */
    fun synthesizeNextPcmFrameForVerification(sampleCount: Int = FRAME_BUFFER_SAMPLES): ShortArray {
        val out = ShortArray(sampleCount)
        val isSafetyMutedRealtime = isSafetyMutedAtomic.get()
        val dm = duckingMultiplierAtomic.get()
        val isPhaseTransitionBlocked = isSafetyMutedRealtime || dm <= 0.01f

        val pendCount = pendingCountdownAtomic.getAndSet(0)
        var localCountdownPcm: ShortArray? = null
        if (pendCount in 1..3 && !isPhaseTransitionBlocked) {
            localCountdownPcm =
                if (pendCount == 1) {
                    countdownFinalBeepPcm
                } else {
                    countdownReadyBeepPcm
                }
        }

        val safeDm =
            if (!isMutedAtomic.get() && !isPhaseTransitionBlocked) {
                duckingMultiplierAtomic
                    .get()
                    .coerceIn(0.0f, 1.0f)
            } else {
                0f
            }
        var localClickPcm: ShortArray? = null
        // Only the accent click is used, aligned to the start of the frame.
        if (targetSpmAtomic.get() > 0 && !isPhaseTransitionBlocked && !isMutedAtomic.get()) {
            localClickPcm = accentClickPcm
        }

        for (i in 0 until sampleCount) {
            val clickS = if (localClickPcm != null && i < localClickPcm.size) (localClickPcm[i] * safeDm).roundToInt() else 0
            val beepS =
                if (localCountdownPcm != null && i < localCountdownPcm.size && !isPhaseTransitionBlocked && !isMutedAtomic.get()) {
                    (localCountdownPcm[i] * max(safeDm, 0.92f)).roundToInt()
                } else {
                    0
                }
            out[i] = (clickS + beepS).coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    /**
     * Two-pulse waveform for a walking phase change, gated like the countdown pulses (enabled and
     * muted); fast phases total 380 ms and slow ones 355 ms, and the 490 ms window covers both
     * plus ring-down.
     */
    fun triggerPhaseTransitionHaptic(isFastWalkPhase: Boolean) {
        if (!hapticEnabledAtomic.get() || !isMutedAtomic.get()) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return

        val waveformTimings =
            if (isFastWalkPhase) {
                longArrayOf(0L, 120L, 60L, 200L)
            } else {
                longArrayOf(0L, 160L, 80L, 115L)
            }
        val waveformAmplitudes =
            if (isFastWalkPhase) {
                intArrayOf(0, 255, 0, 255)
            } else {
                intArrayOf(0, 240, 0, 200)
            }
        markHapticPulseBlankingWindow(490L)

        runCatching {
            // Repeat index -1 plays the waveform once.
            val effect = VibrationEffect.createWaveform(waveformTimings, waveformAmplitudes, -1)
            dispatchHardwareVibration(vib, effect)
        }
    }

    /**
     * Unlike the other pulses this ignores the haptic-enabled and mute flags; three pulses span
     * 860 ms under a 960 ms blanking window.
     */
    fun triggerSosSafetyHapticWaveform() {
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return
        val waveformTimings = longArrayOf(0L, 180L, 90L, 180L, 90L, 320L)
        val waveformAmplitudes = intArrayOf(0, 255, 0, 255, 0, 255)
        markHapticPulseBlankingWindow(960L)
        runCatching {
            val effect = VibrationEffect.createWaveform(waveformTimings, waveformAmplitudes, -1)
            dispatchHardwareVibration(vib, effect)
        }
    }

    /**
     * Zeroing the target means a later ensureStartedForPreview starts with no tempo; cancelAndJoin
     * waits for finally to release the track, so a following start builds a fresh one.
     */
    suspend fun stop() {
        targetSpmAtomic.set(0)
        playbackJob?.cancelAndJoin()
        playbackJob = null
    }

    /**
     * 木魚（Woodblock）敲擊音合成器：基音、諧波泛音與高頻瞬態，各自以不同速率衰減
     */
    fun synthesizeWoodblockClick(
        baseFreqHz: Double,
        harmonicRatio: Double,
        durationSamples: Int,
        decayRate: Double,
        amplitude: Double,
        bodyOvertoneWeight: Double = 0.52,
        transientClickWeight: Double = 0.28,
    ): ShortArray {
        // The raw sum is normalized so its peak maps to amplitude × 32759, e.g. 0.92 peaks near
        // 30138; maxAmp starts at 1e-6 so a silent or empty buffer never divides by zero.
        val rawPcm = DoubleArray(durationSamples)
        // 48000 × 0.0012 rounds to 58 samples of linear rise.
        val attackSamples = (SAMPLE_RATE_HZ * 0.0012).roundToInt().coerceAtLeast(1) // 1.2ms 擊打前導
        var maxAmp = 0.000001
        for (i in 0 until durationSamples) {
            val timeSec = i.toDouble() / SAMPLE_RATE_HZ
            val localEnv = if (i < attackSamples) i.toDouble() / attackSamples else 1.0
            // Overall exponential decay; the overtone decays 1.35 times and the 2.35× transient
            // 2.4 times as fast, so the strike fades first.
            val globalEnv = exp(-decayRate * timeSec)
            val omega = 2.0 * PI * baseFreqHz

            // 混合基音、次振泛音與高頻瞬態擊打感
            val value =
                sin(omega * timeSec) +
                    sin(omega * harmonicRatio * timeSec) * bodyOvertoneWeight * exp(-decayRate * 1.35 * timeSec) +
                    sin(omega * 2.35 * timeSec) * transientClickWeight * exp(-decayRate * 2.4 * timeSec)

            val sample = value * localEnv * globalEnv
            rawPcm[i] = sample
            if (abs(sample) > maxAmp) maxAmp = abs(sample)
        }

        val normalizedPcm = ShortArray(durationSamples)
        val scale = amplitude.coerceIn(0.0, 1.0) / maxAmp * 32759.0
        for (i in 0 until durationSamples) {
            val normalizedFloat = rawPcm[i] * scale
            normalizedPcm[i] = normalizedFloat.roundToInt().coerceIn(-32768, 32767).toShort()
        }
        return normalizedPcm
    }

    /**
     * Harmonic tone with linear fades of 384 samples (8 ms) at each end, normalized like the click
     * so its peak equals amplitude × 32759.
     */
    fun synthesizeCountdownBeep(
        freqHz: Double,
        durationSamples: Int,
        amplitude: Double,
    ): ShortArray {
        val rawPcm = DoubleArray(durationSamples)
        val attackSamples = (SAMPLE_RATE_HZ * 0.008).roundToInt().coerceAtLeast(1) // 8ms 淡入／淡出
        var maxAmp = 0.000001

        for (i in 0 until durationSamples) {
            val timeSec = i.toDouble() / SAMPLE_RATE_HZ
            val fadeIn = if (i < attackSamples) i.toDouble() / attackSamples else 1.0
            // The tail falls to 1/384 on the last sample; a duration shorter than two fade lengths
            // makes the two fades overlap.
            val fadeOut =
                if (i > (durationSamples - attackSamples)) {
                    (durationSamples - i).toDouble() / attackSamples
                } else {
                    1.0
                }
            val omega = 2.0 * PI * freqHz

            // 基音加二、三次諧波
            val value =
                sin(omega * timeSec) +
                    sin(omega * 2.0 * timeSec) * 0.30 +
                    sin(omega * 3.0 * timeSec) * 0.12

            val sample = value * fadeIn * fadeOut
            rawPcm[i] = sample
            if (abs(sample) > maxAmp) maxAmp = abs(sample)
        }

        val normalized = ShortArray(durationSamples)
        val scale = amplitude.coerceIn(0.0, 1.0) / maxAmp * 32759.0
        for (i in 0 until durationSamples) {
            val scaled = rawPcm[i] * scale
            normalized[i] = scaled.roundToInt().coerceIn(-32768, 32767).toShort()
        }
        return normalized
    }

    companion object {
        /**
         * Newest constructed instance, used by the bridge callbacks and setAmbientChordSynth; only
         * init assigns it, and stop does not clear it.
         */
        @Volatile
        private var activeInstanceRef: PcmHardwareClockMetronome? = null

        /**
         * Companion flags are process-wide and read by the running loop once per frame.
         */
        @Volatile
        var isMusicCoPlayHeadroomEnabled: Boolean = false
            private set

        @Volatile
        var isAmbientChordSynthEnabled: Boolean = false
            private set

        @Volatile
        var ambientChordStyleIndex: Int = 0
            private set

        @Volatile
        var standbyPreviewSpm: Int = 120
            private set

        fun setMusicCoPlayHeadroomMode(enabled: Boolean) {
            isMusicCoPlayHeadroomEnabled = enabled
        }

        /**
         * Stores the style and preview tempo before the enable flag, so a loop that sees the flag
         * also sees them; enabling starts the active instance if it is idle.
         */
        fun setAmbientChordSynth(enabled: Boolean, styleIndex: Int = ambientChordStyleIndex, previewSpm: Int = standbyPreviewSpm) {
            ambientChordStyleIndex = styleIndex.coerceIn(0, 3)
            standbyPreviewSpm = previewSpm.coerceIn(80, 180)
            isAmbientChordSynthEnabled = enabled
            if (enabled) {
                activeInstanceRef?.ensureStartedForPreview()
            }
        }

        fun updateStandbyPreviewSpm(spm: Int) {
            standbyPreviewSpm = spm.coerceIn(80, 180)
        }

        /**
         * Pushes the deadline to now plus the window but never shortens it, while a window of 0 or
         * less clears it to 0; e.g. deadline 5000, now 4900 and 210 ms gives 5110, and a 50 ms
         * call at that moment keeps 5110.
         */
        fun markHapticPulseBlankingWindow(activePlusRingdownMs: Long) {
            val duration = if (activePlusRingdownMs <= 0L) {
                0L
            } else {
                safeMonotonicClockMs() + activePlusRingdownMs
            }
            if (duration > hapticBlankingUntilUptimeMs) {
                hapticBlankingUntilUptimeMs = duration
            }
            if (activePlusRingdownMs <= 0L) {
                hapticBlankingUntilUptimeMs = 0L
            }
        }

        /**
         * True until the deadline passes; with no deadline (0) it is false for any positive clock
         * reading.
         */
        fun isHapticMotorRinging(nowUptimeMs: Long = safeMonotonicClockMs()): Boolean {
            return nowUptimeMs <= hapticBlankingUntilUptimeMs
        }

        /**
         * 觸覺脈衝結束後再延長 85ms 的餘裕視窗內回傳 true；從未記錄過脈衝時回傳 false。
         */
        fun isWithinPostHapticSettlingWindow(nowUptimeMs: Long = safeMonotonicClockMs()): Boolean {
            // For example, a deadline of 10000 reports true through 10085.
            return hapticBlankingUntilUptimeMs > 0L &&
                nowUptimeMs <= hapticBlankingUntilUptimeMs + 85L
        }

        /**
         * Forwards to the active instance, setting the gain before the safety flag, so the
         * gain's hysteresis cannot clear the flag just set; with no instance it does nothing.
         */
        fun applyArbitratedDucking(
            gain: Float,
            isSafetySosMuted: Boolean,
        ) {
            activeInstanceRef?.apply {
                setDuckingMultiplier(gain)
                setSafetyMuted(isSafetySosMuted)
            }
        }

        /**
         * Click and beep lengths in samples at 48 kHz: 65, 55, 140 and 220 ms.
         */
        private const val ACCENT_CLICK_DURATION_SAMPLES = 3120
        private const val NORMAL_CLICK_DURATION_SAMPLES = 2640
        private const val ACCENT_CLICK_FREQ_HZ = 1180.0
        private const val NORMAL_CLICK_FREQ_HZ = 820.0
        private const val COUNTDOWN_READY_FREQ_HZ = 880.0
        private const val COUNTDOWN_GO_FREQ_HZ = 1320.0
        private const val COUNTDOWN_READY_SAMPLES = 6720
        private const val COUNTDOWN_GO_SAMPLES = 10560
        private const val BEATS_PER_MEASURE = 4
        /**
         * 960 samples make a 20 ms frame, the unit of control updates and of each write.
         */
        private const val FRAME_BUFFER_SAMPLES = 960
        /**
         * Target gains in millibels for the LoudnessEnhancer.
         */
        private const val METRONOME_LOUDNESS_GAIN_MB = 750
        private const val COPLAY_LOUDNESS_GAIN_MB = 220

        /**
         * 觸覺脈衝（含馬達餘振）結束的單調時鐘時間（毫秒），0 表示無。
         */
        @Volatile
        var hapticBlankingUntilUptimeMs: Long = 0L
            private set

        /**
         * elapsedRealtime 讀取失敗或回傳 0 時改用 System.currentTimeMillis()。
         */
        private fun safeMonotonicClockMs(): Long {
            return runCatching { SystemClock.elapsedRealtime() }
                .getOrDefault(0L)
                .takeIf { it > 0L }
                ?: System.currentTimeMillis()
        }

        /**
         * Used for the track format, the synthesis timing and every conversion between samples and
         * time.
         */
        const val SAMPLE_RATE_HZ = 48000
    }
}
