/*
 * The voice queue behind the media voice service. It owns the platform text-to-speech engine and
 * the shared MediaPlayer with its LoudnessEnhancer. Submitted cues wait in a priority queue
 * (VoiceArbitrationTask order: lower rank, that is higher priority, first) and only one cue sounds
 * at a time: a verified offline .ogg is played when one is installed, otherwise the cue text is
 * spoken by TTS. Cues that arrive while TTS is still starting are held and resubmitted once it is
 * ready. The end of each playback (TtsProgressListener, player completion) starts the next cue. An
 * immediate announcement cuts in at once; a cancel clears everything and bumps the generation so
 * late callbacks of older playbacks are ignored.
 */
package com.veltador.module.mediavoice

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.speech.tts.TextToSpeech
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.storage.SupportedLocale
import java.io.File
import java.security.MessageDigest
import java.util.PriorityQueue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Priority voice queue that owns TTS and the offline-voice MediaPlayer; one cue plays at a time.
 */
class AudioArbitrationBus(
    private val appContext: Context?
) {
    private val lock = Any()
    private val pendingQueue = PriorityQueue<VoiceArbitrationTask>()
    private val heldUntilTtsReady = mutableListOf<VoiceArbitrationTask>()
    private val busScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }

    /** Raised by every cancel; tasks and callbacks of an older generation are stale. */
    private var generationId = 0L

    /** Utterance or task id that is sounding now, null while the bus is idle. */
    private var currentPlaybackId: String? = null
    private var currentPlaybackGenerationId = 0L

    /** Rate every cue and announcement is spoken at (1.0 is the engine's normal rate). */
    @Volatile
    var speechRate: Float = 1.0f

    /** Null until TTS reports its init status, then whether it succeeded. */
    private var ttsInitSucceeded: Boolean? = null

    private val textToSpeech: TextToSpeech? = appContext?.let { ctx ->
        TextToSpeech(ctx) { status -> onTextToSpeechInit(status) }.apply {
            setOnUtteranceProgressListener(TtsProgressListener(this@AudioArbitrationBus))
        }
    }

    /** Shared player for verified offline voice files (created on first offline playback). */
    internal var mediaPlayer: MediaPlayer? = null

    /** Gain boost attached to [mediaPlayer]'s current audio session. */
    internal var mediaPlayerLoudnessEnhancer: LoudnessEnhancer? = null

    /**
     * Queues one cue; it starts at once when nothing is sounding, otherwise after the cues ahead
     * of it in priority order.
     */
    suspend fun submitCue(priority: AudioPriorityLevel, cue: PostureCueTrigger, locale: String) {
        synchronized(lock) {
            pendingQueue.add(
                VoiceArbitrationTask(priority = priority, cue = cue, localeTag = locale, generationId = generationId)
            )
            startNextIfIdleLocked()
        }
    }

    /**
     * Stops whatever is sounding, drops every queued and held cue and starts a new generation.
     */
    fun cancelAllVoiceAndResetState() {
        synchronized(lock) {
            generationId++
            pendingQueue.clear()
            heldUntilTtsReady.clear()
            currentPlaybackId = null
            runCatching { textToSpeech?.stop() }
            runCatching { mediaPlayer?.takeIf { it.isPlaying }?.stop() }
        }
    }

    /**
     * Speaks [utteranceText] now, cutting off the cue that is sounding; queued cues follow when
     * the announcement has finished.
     */
    fun speakImmediateVoiceAnnouncement(utteranceText: String, locale: String) {
        synchronized(lock) {
            val tts = textToSpeech
            if (tts == null || ttsInitSucceeded != true) {
                return
            }
            runCatching { mediaPlayer?.takeIf { it.isPlaying }?.stop() }
            val announcementId = "announcement_" + UUID.randomUUID().toString()
            currentPlaybackId = announcementId
            currentPlaybackGenerationId = generationId
            tts.language = SupportedLocale.fromTag(locale).toJavaLocale()
            tts.setSpeechRate(speechRate)
            if (tts.speak(utteranceText, TextToSpeech.QUEUE_FLUSH, null, announcementId) == TextToSpeech.ERROR) {
                currentPlaybackId = null
                startNextIfIdleLocked()
            }
        }
    }

    /**
     * Marks the playback [utteranceId] as finished and starts the next queued cue. Callbacks for
     * anything other than the playback sounding now, or from an older generation, are ignored.
     */
    fun onCurrentPlaybackFinished(utteranceId: String?, generationId: Long = currentPlaybackGenerationId) {
        synchronized(lock) {
            if (utteranceId == null || utteranceId != currentPlaybackId || generationId != currentPlaybackGenerationId) {
                return
            }
            currentPlaybackId = null
            startNextIfIdleLocked()
        }
    }

    /** Starts queued cues until one is sounding or the queue is empty. */
    private fun startNextIfIdleLocked() {
        while (currentPlaybackId == null) {
            val task = pendingQueue.poll() ?: return
            if (task.generationId == generationId) {
                startTaskLocked(task)
            }
        }
    }

    /**
     * Plays [task] from its verified offline file, else speaks it; while TTS is still starting
     * the task is held. A cue that no output can sound is dropped.
     */
    private fun startTaskLocked(task: VoiceArbitrationTask) {
        currentPlaybackId = task.taskId
        currentPlaybackGenerationId = task.generationId
        val ctx = appContext
        if (ctx != null && tryPlayVerifiedOfflineVoiceFile(ctx, task)) {
            return
        }
        val tts = textToSpeech
        when {
            tts != null && ttsInitSucceeded == null -> {
                heldUntilTtsReady.add(task)
                currentPlaybackId = null
            }
            tts != null && ttsInitSucceeded == true -> {
                tts.language = SupportedLocale.fromTag(task.localeTag).toJavaLocale()
                tts.setSpeechRate(speechRate)
                val text = if (task.localeTag.lowercase().startsWith("zh")) task.cue.voicePromptCn else task.cue.voicePromptEn
                if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, task.taskId) == TextToSpeech.ERROR) {
                    currentPlaybackId = null
                }
            }
            else -> currentPlaybackId = null
        }
    }

    /** Records the TTS init result and resubmits the cues held while it was starting. */
    private fun onTextToSpeechInit(status: Int) {
        val held = synchronized(lock) {
            ttsInitSucceeded = status == TextToSpeech.SUCCESS
            heldUntilTtsReady.sorted().also { heldUntilTtsReady.clear() }
        }
        if (held.isNotEmpty()) {
            busScope.launch { held.forEach { submitDeferredTask(it) } }
        }
    }

    companion object {
        /**
         * True when [file] is at least 64 bytes long and starts with the OGG page signature
         * "OggS", the same rule the voice pack install applies to bundled assets.
         */
        fun isValidOggContainer(file: File): Boolean {
            if (!file.isFile || file.length() < 64L) {
                return false
            }
            val head = ByteArray(4)
            val read = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(-1)
            return read == 4 && head[0] == 0x4F.toByte() && head[1] == 0x67.toByte() &&
                head[2] == 0x67.toByte() && head[3] == 0x53.toByte()
        }
    }
}

/** Lower-case hex MD5 of [file]'s bytes, as the voice pack install writes into the .md5 sidecar. */
internal fun computeFileMd5Hex(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
