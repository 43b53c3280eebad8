/*
 * Serializable record of one posture rule: English and Chinese headlines, Chinese detail and
 * reasoning, and a keyframe time in seconds.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

@Serializable
data class PostureRuleCard(
    val ruleId: String,
    val triggerPhase: String,
    val headlineCn: String,
    val headlineEn: String,
    val detailInstructionCn: String,
    val biomechanicsReasonCn: String,
    val keyframeTimestampSec: Int,
)
