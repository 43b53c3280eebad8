/*
 * Implements the media and voice service by passing video parsing to the YouTube pipeline and
 * passing cue queueing, cancellation and immediate speech to the shared arbitration bus. Offline
 * voice packs are installed here as a flow. For each posture cue, the flow copies one bundled
 * audio asset into app storage, writes its MD5 hex beside it and reports fractional progress.
 */
package com.veltador.module.mediavoice

import android.content.Context
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.api.StructuredVideoPrescription
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class MediaVoiceServiceImpl(
    private val appContext: Context? = null,
    val arbitrationBus: AudioArbitrationBus = AudioArbitrationBus(appContext),
    private val youtubePipeline: YoutubeMedicalPrescriptionPipeline = YoutubeMedicalPrescriptionPipeline()
) : IMediaVoiceService {

    override suspend fun parseYoutubeMedicalVideo(youtubeUrl: String): Result<StructuredVideoPrescription> {
        return youtubePipeline.parseVideoToPrescription(youtubeUrl)
    }

    override suspend fun enqueueVoiceCue(
        priority: AudioPriorityLevel,
        cue: PostureCueTrigger,
        locale: String
    ) {
        arbitrationBus.submitCue(priority, cue, locale)
    }

    override fun cancelAllVoiceAndResetState() {
        arbitrationBus.cancelAllVoiceAndResetState()
    }

    override fun speakImmediateVoiceAnnouncement(utteranceText: String, locale: String) {
        arbitrationBus.speakImmediateVoiceAnnouncement(utteranceText, locale)
    }

    /**
     * The first emission is 0.05. After each cue the flow emits (index + 1) / total, clamped to at
     * least 0.10. With 20 cues, the first step gives 0.05, which is raised to 0.10, and the last
     * step gives 1.0. With no cues, only 0.05 is emitted.
     */
    override suspend fun downloadOfflineVoicePack(voicePackId: String, locale: String): Flow<Float> = flow {
        emit(0.05f)
        val cues = PostureCueTrigger.entries
        val total = cues.size
        // 将内置的离线语音资产复制到语音包目录，并为每个文件写入 MD5 校验值。
        val packDir = appContext?.filesDir?.let { File(it, "offline_voice_packs/$locale") }
        packDir?.mkdirs()
        cues.forEachIndexed { index, cue ->
            delay(15L)
            if (packDir != null && appContext != null) {
                val fileName = cue.code.lowercase(Locale.ROOT)
                val outFile = File(packDir, "$fileName.ogg")
                val md5File = File(packDir, "$fileName.ogg.md5")
                val assetPath = "offline_voice_packs/$locale/$fileName.ogg"
                val bytes = runCatching { appContext.assets.open(assetPath).use { it.readBytes() } }.getOrNull()
                // An asset is accepted only if it was read, is at least 64 bytes long and its
                // first four bytes match a fixed signature.
                if (bytes != null && bytes.size >= 64 && bytes[0] == 0x4F.toByte() && bytes[1] == 0x67.toByte() &&
                    bytes[2] == 0x67.toByte() && bytes[3] == 0x53.toByte()
                ) {
                    outFile.writeBytes(bytes)
                    val md5Bytes = MessageDigest.getInstance("MD5").digest(bytes)
                    md5File.writeText(md5Bytes.joinToString("") { "%02x".format(it) })
                } else if (outFile.exists() && !AudioArbitrationBus.isValidOggContainer(outFile)) {
                    runCatching { outFile.delete(); md5File.delete() }
                }
            }
            val progress = (index + 1).toFloat() / total
            emit(progress.coerceIn(0.10f, 1.00f))
        }
    }
}
