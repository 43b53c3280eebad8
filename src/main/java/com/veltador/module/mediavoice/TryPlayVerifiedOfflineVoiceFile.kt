/*
 * Plays a cue from a stored offline voice pack only after the OGG header check and an MD5 sidecar
 * match, deleting both files when either check fails. On success it reuses the bus's shared
 * MediaPlayer and LoudnessEnhancer, routes completion and errors back to the bus for the submitted
 * task, and returns true. A missing file, unreadable hash or playback exception yields false.
 */
package com.veltador.module.mediavoice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import java.io.File
import java.util.Locale

internal fun AudioArbitrationBus.tryPlayVerifiedOfflineVoiceFile(ctx: Context, task: VoiceArbitrationTask): Boolean {
    // Example: locale "en-US" and cue code "START" give offline_voice_packs/en-US/start.ogg plus
    // start.ogg.md5.
    val packDir = File(ctx.filesDir, "offline_voice_packs/${task.localeTag}")
    val file = File(packDir, "${task.cue.code.lowercase(Locale.ROOT)}.ogg")
    val md5File = File(packDir, "${task.cue.code.lowercase(Locale.ROOT)}.ogg.md5")
    if (file.exists() && md5File.exists()) {
        // 校验 OGG 容器头，不合法则删除文件
        if (!AudioArbitrationBus.isValidOggContainer(file)) {
            runCatching { file.delete(); md5File.delete() }
            return false
        }
        // An unreadable hash file returns false but keeps both files; an empty hash is rejected
        // below.
        val expectedMd5 = runCatching { md5File.readText().trim().lowercase(Locale.ROOT) }.getOrNull() ?: return false
        val actualMd5 = computeFileMd5Hex(file)
        if (expectedMd5.isEmpty() || expectedMd5 != actualMd5) {
            // 哈希校验失败：删除音频文件及其 MD5 文件
            runCatching { file.delete(); md5File.delete() }
            return false
        }
        
        // These ids are captured now so the callbacks report this task even after the shared
        // player is reused.
        val submittedTaskId = task.taskId
        val submittedGenerationId = task.generationId
        return runCatching {
            val player = mediaPlayer ?: MediaPlayer().apply { mediaPlayer = this }
            // Reset returns a reused player to idle so a new data source can be set.
            player.reset()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            file.inputStream().use { player.setDataSource(it.fd) }
            player.setOnCompletionListener { onCurrentPlaybackFinished(submittedTaskId, submittedGenerationId) }
            player.setOnErrorListener { _, _, _ ->
                onCurrentPlaybackFinished(submittedTaskId, submittedGenerationId)
                true
            }
            player.prepare()
            player.setVolume(1.0f, 1.0f)
            // 用 LoudnessEnhancer 将增益提升到 0dB 以上，失败则忽略
            runCatching {
                mediaPlayerLoudnessEnhancer?.release()
                mediaPlayerLoudnessEnhancer = LoudnessEnhancer(player.audioSessionId).apply {
                    setTargetGain(700)
                    setEnabled(true)
                }
            }
            player.start()
            true
        }.getOrDefault(false)
    }
    return false
}
