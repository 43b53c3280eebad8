/*
 * Declares the media and voice contract: parsing a verified video prescription, queueing posture
 * cues by audio priority, cancelling all voice, speaking an announcement at once, and installing an
 * offline voice pack with progress.
 */
package com.veltador.core.api

import com.veltador.core.algorithm.iwt.PostureCueTrigger
import kotlinx.coroutines.flow.Flow

/**
 * 媒体语音服务契约：视频处方解析、语音队列仲裁与离线语音包。
 */
interface IMediaVoiceService {
    /** Turns a verified YouTube URL into a structured prescription. */
    suspend fun parseYoutubeMedicalVideo(youtubeUrl: String): Result<StructuredVideoPrescription>

    /** Queues [cue] at [priority], spoken in [locale] (a language tag). */
    suspend fun enqueueVoiceCue(priority: AudioPriorityLevel, cue: PostureCueTrigger, locale: String)

    /** Stops all speech and empties the voice queue. */
    fun cancelAllVoiceAndResetState()

    /** Speaks [utteranceText] in [locale] at once. */
    fun speakImmediateVoiceAnnouncement(utteranceText: String, locale: String)

    /** Installs voice pack [voicePackId] for [locale]; the flow reports progress from 0 to 1. */
    suspend fun downloadOfflineVoicePack(voicePackId: String, locale: String): Flow<Float>
}
