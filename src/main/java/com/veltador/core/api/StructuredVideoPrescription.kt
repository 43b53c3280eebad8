package com.veltador.core.api

import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import kotlinx.serialization.Serializable

/**
 * 结构化视频处方模型
 */
@Serializable
data class StructuredVideoPrescription(
    val videoId: String,              // 视频唯一外部 ID
    val sourceUrl: String,            // 源视频跳转网页
    val titleCn: String,              // 中文标题
    val titleEn: String,              // 英文标题
    val titleJa: String = "",         // 日文标题

    // 🛡️ 循证医学权威依据 (Scientific Authority Anchor)
    val authoritySource: String,      // 权威学会与循证名称

    // ⚙️ IWT 专属医学处方参数
    val prescriptionConfig: IwtPrescriptionConfig,

    // 📍 核心体态纠正规则清单 (Step-Advice Map)
    val corePostureRules: List<PostureRuleCard>,

    // ⏳ 生理获益时间轴 (Milestones Map)
    val physiologicalTimeline: List<MilestoneBenefitCard>,

    // 🏼 版本与验证校验
    val templateVersion: String = "v1.0-curated",
    val verificationStatus: String = "VERIFIED_CURATED_TEMPLATE",
    val isCuratedTemplate: Boolean = true
)
