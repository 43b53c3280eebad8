/*
 * A lower rank means higher priority. The gain scales external music, from 0.1 for SOS up to 1.0,
 * which leaves the metronome with no ducking.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * 音訊優先級，及對應的外部音樂閃避增益。
 */
@Serializable
enum class AudioPriorityLevel(val rank: Int, val duckExternalMusicGain: Float) {
    P0_LIFE_SAFETY_SOS(rank = 0, duckExternalMusicGain = 0.1f),
    P1_PHASE_TRANSITION(rank = 1, duckExternalMusicGain = 0.4f),
    P2_POSTURE_CORRECTION(rank = 2, duckExternalMusicGain = 0.6f),
    P3_BACKGROUND_METRONOME(rank = 3, duckExternalMusicGain = 1.0f)
}
