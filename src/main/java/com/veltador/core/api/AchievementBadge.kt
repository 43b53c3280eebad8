package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * 成就徽章及其解鎖時間與進度。
 */
@Serializable
data class AchievementBadge(
    val badgeId: String,
    val titleCn: String,
    val titleEn: String,
    val descriptionCn: String,
    val unlockedAtEpochMs: Long? = null,
    val progressRatio: Float = 0.0f
)
