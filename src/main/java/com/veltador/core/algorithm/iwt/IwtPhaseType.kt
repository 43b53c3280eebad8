/*
 * Enumerates the training phases; each pairs Chinese and English titles with a defaultSpm value
 * and a target intensity range given as fractions.
 */
package com.veltador.core.algorithm.iwt

import kotlinx.serialization.Serializable

/**
 * 训练阶段枚举
 */
@Serializable
enum class IwtPhaseType(
    val titleCn: String,
    val titleEn: String,
    val defaultSpm: Int,
    val targetIntensityMin: Double,
    val targetIntensityMax: Double
) {
    /**
     * IDLE and COMPLETED carry all-zero values.
     */
    IDLE("待机准备", "Ready", 0, 0.0, 0.0),
    SLOW_WALK("慢速恢复走 (3分钟·40~50%体力)", "Slow Walk (3 min · 40-50% Effort)", 100, 0.40, 0.50),
    FAST_WALK("大步幅快走 (3分钟·≥70%体力)", "Fast Interval Walk (3 min · ≥70% Effort)", 130, 0.70, 0.85),
    COMPLETED("训练完成", "Workout Completed", 0, 0.0, 0.0),
}
