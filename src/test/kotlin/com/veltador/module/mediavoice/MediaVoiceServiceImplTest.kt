/*
 * Tests the media voice module through the IMediaVoiceService contract as the app's start registers
 * it, with Robolectric's TextToSpeech and MediaPlayer shadows playing the phone's speech engine and
 * player: the voice queue (held until TTS is ready, higher priority first, one cue at a time), the
 * immediate announcement and cancel, and the offline voice pack install from bundled assets with
 * verified .ogg playback and its fallback to TTS.
 */
package com.veltador.module.mediavoice

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.router.VeltaDorRouter
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MediaVoiceServiceImplTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private fun registered(service: MediaVoiceServiceImpl): IMediaVoiceService {
        VeltaDorRouter.registerService(IMediaVoiceService::class, service)
        return VeltaDorRouter.getService(IMediaVoiceService::class)
    }

    /** The phone's speech engine finishes binding and reports [status]. */
    private fun ttsReports(status: Int): ShadowTextToSpeech {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(status)
        idle()
        return tts
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun voiceQueueHoldsUntilTtsIsReadyThenSpeaksHigherPriorityFirstOneAtATime() = runBlocking {
        val voice = registered(MediaVoiceServiceImpl(app))
        voice.enqueueVoiceCue(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_SLOW, "zh-CN")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(tts.spokenTextList.isEmpty())

        ttsReports(TextToSpeech.SUCCESS)
        assertEquals(listOf(PostureCueTrigger.PHASE_SWITCH_TO_SLOW.voicePromptCn), tts.spokenTextList)

        voice.enqueueVoiceCue(AudioPriorityLevel.P3_BACKGROUND_METRONOME, PostureCueTrigger.ARM_SWING_WEAK, "en-US")
        voice.enqueueVoiceCue(AudioPriorityLevel.P2_POSTURE_CORRECTION, PostureCueTrigger.STRIDE_TOO_SHORT, "en-US")
        voice.enqueueVoiceCue(AudioPriorityLevel.P0_LIFE_SAFETY_SOS, PostureCueTrigger.HEART_RATE_DANGER, "en-US")
        // The first cue started at once; the others wait for it to finish.
        assertEquals(PostureCueTrigger.ARM_SWING_WEAK.voicePromptEn, tts.lastSpokenText)
        assertEquals(2, tts.spokenTextList.size)

        idle()
        assertEquals(
            listOf(PostureCueTrigger.HEART_RATE_DANGER, PostureCueTrigger.STRIDE_TOO_SHORT).map { it.voicePromptEn },
            tts.spokenTextList.drop(2),
        )
    }

    @Test
    fun immediateAnnouncementCutsInAndCancelClearsTheQueue() = runBlocking {
        val voice = registered(MediaVoiceServiceImpl(app))
        val tts = ttsReports(TextToSpeech.SUCCESS)
        voice.enqueueVoiceCue(AudioPriorityLevel.P2_POSTURE_CORRECTION, PostureCueTrigger.STRIDE_TOO_SHORT, "en-US")
        voice.enqueueVoiceCue(AudioPriorityLevel.P2_POSTURE_CORRECTION, PostureCueTrigger.ARM_SWING_WEAK, "en-US")

        voice.speakImmediateVoiceAnnouncement("Workout completed", "en-US")
        assertEquals("Workout completed", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        // The cut-off cue's late "done" does not start a second cue beside the announcement.
        idle()
        assertEquals(
            listOf(PostureCueTrigger.STRIDE_TOO_SHORT.voicePromptEn, "Workout completed", PostureCueTrigger.ARM_SWING_WEAK.voicePromptEn),
            tts.spokenTextList,
        )

        voice.enqueueVoiceCue(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_FAST, "en-US")
        voice.enqueueVoiceCue(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_SLOW, "en-US")
        voice.cancelAllVoiceAndResetState()
        assertTrue(tts.isStopped)
        idle()
        assertEquals(PostureCueTrigger.PHASE_SWITCH_TO_FAST.voicePromptEn, tts.lastSpokenText)

        voice.enqueueVoiceCue(AudioPriorityLevel.P2_POSTURE_CORRECTION, PostureCueTrigger.INTENSITY_TOO_LOW, "en-US")
        assertEquals(PostureCueTrigger.INTENSITY_TOO_LOW.voicePromptEn, tts.lastSpokenText)
    }

    @Test
    fun offlineVoicePackInstallsVerifiedOggAndPlaysItBeforeFallingBackToTts() = runBlocking {
        val ogg = "OggS".toByteArray() + ByteArray(92) { it.toByte() }
        val bundled = bundledAssets(
            "offline_voice_packs/en-US/cue_fast_start.ogg" to ogg,
            "offline_voice_packs/en-US/cue_slow_start.ogg" to "RIFF".toByteArray() + ByteArray(92),
        )
        val voice = registered(MediaVoiceServiceImpl(bundled))

        val progress = voice.downloadOfflineVoicePack("iwt_voice_en", "en-US").toList()
        assertEquals(0.05f, progress.first())
        assertEquals(1.0f, progress.last())
        assertEquals(PostureCueTrigger.entries.size + 1, progress.size)
        val packDir = File(app.filesDir, "offline_voice_packs/en-US")
        val fast = File(packDir, "cue_fast_start.ogg")
        assertTrue(fast.readBytes().contentEquals(ogg))
        assertEquals(computeFileMd5Hex(fast), File(packDir, "cue_fast_start.ogg.md5").readText())
        assertFalse(File(packDir, "cue_slow_start.ogg").exists())

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val tts = ttsReports(TextToSpeech.SUCCESS)
        voice.enqueueVoiceCue(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_FAST, "en-US")
        voice.enqueueVoiceCue(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_SLOW, "en-US")
        val player = (voice as MediaVoiceServiceImpl).arbitrationBus.mediaPlayer!!
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertTrue(tts.spokenTextList.isEmpty())

        // When the .ogg has played, the next cue (no offline file) is spoken by TTS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(PostureCueTrigger.PHASE_SWITCH_TO_SLOW.voicePromptEn), tts.spokenTextList)
        idle()

        // A file whose MD5 no longer matches its sidecar is deleted and the cue falls back to TTS.
        fast.appendBytes(byteArrayOf(1))
        voice.enqueueVoiceCue(AudioPriorityLevel.P1_PHASE_TRANSITION, PostureCueTrigger.PHASE_SWITCH_TO_FAST, "en-US")
        assertEquals(PostureCueTrigger.PHASE_SWITCH_TO_FAST.voicePromptEn, tts.lastSpokenText)
        assertFalse(fast.exists())
    }

    /** A context whose APK assets hold [files], as the app's bundled voice packs would be. */
    private fun bundledAssets(vararg files: Pair<String, ByteArray>): Context {
        val apk = File.createTempFile("voice-assets", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            files.forEach { (path, bytes) ->
                zip.putNextEntry(ZipEntry("assets/$path"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        @Suppress("DEPRECATION")
        val assets = AssetManager().apply { addAssetPath(apk.absolutePath) }
        return object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = assets
        }
    }
}
