/*
 * Holds the data for rendering and recording one walking session's share poster, and
 * kotlinx.serialization can encode and decode it.
 */
package com.veltador.module.socialstore

import kotlinx.serialization.Serializable

/**
 * If encoded input leaves out renderWidthPx or renderHeightPx, decoding fills in 1080 or 1920. The
 * other properties have no defaults, so the input must include them, and scenicPhotoUri may be
 * given as null.
 */
@Serializable
data class SharePosterMetadataPayload(
    val sessionId: String, // Source walking session ID.
    val scenicPhotoUri: String?, // Path to the user-provided image, or null.
    val renderWidthPx: Int = 1080, // Render width in pixels.
    val renderHeightPx: Int = 1920, // Render height in pixels.
    val isProWatermarkFree: Boolean, // True if the poster is rendered without a watermark.
    val iwtFastWalkQualifiedMinutes: Int, // Qualified fast-walk minutes of the session.
    val weeklyGoalCompletionPercent: Int, // Weekly goal completion percentage.
    val heartRateZoneSummary: String, // Heart rate zone summary.
    val renderedFileUri: String // URI of the rendered poster file.
)
