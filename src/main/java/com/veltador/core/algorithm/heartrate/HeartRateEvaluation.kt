package com.veltador.core.algorithm.heartrate

import kotlinx.serialization.Serializable

/**
 * 🚀 心率判读结果评估绑定模型
 */
@Serializable
data class HeartRateEvaluation(
    val rawBpm: Int,                 // 原始心率
    val filteredBpm: Int,            // 滤波后心率
    val hrrIntensityRatio: Double,   // 当前心率储备强度 HRR
    val zone: HeartRateZone,         // 当前工程心率学区间
    val isIwtFastWalkQualified: Boolean, // 当前区间是否达到 IWT 快走标准
    val isSafetyAlertTriggered: Boolean, // 是否触发安全预警
    val targetIwtMinBpm: Int,        // IWT 测试目标运动区间最小 BPM 阈值
    val targetIwtMaxBpm: Int,        // IWT 测试目标运动区间最大 BPM 阈值
    val isSimulated: Boolean = false // 标定是否处于 MOCK 模拟状态中
)
