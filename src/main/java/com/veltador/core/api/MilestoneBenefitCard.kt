/*
 * Serializable record of one physiological milestone of a video prescription: the training day it
 * is reached, the body's state then, and the benefit in Chinese and Japanese.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * 生理获益时间轴上的一个里程碑。
 */
@Serializable
data class MilestoneBenefitCard(
    /** Training day on which the milestone is reached. */
    val milestoneDay: Int,
    /** Body state at this milestone, in Chinese. */
    val milestoneStateCn: String,
    /** Benefit active from this day, in Chinese. */
    val activeBenefitCn: String,
    /** Benefit active from this day, in Japanese. */
    val activeBenefitJp: String
)
