/*
 * Six heart rate reserve intensity zones, each with an index, Chinese and English labels and a
 * ratio range; neighbouring ranges share their endpoints, so the caller picks the zone for an
 * exact boundary value.
 */
package com.veltador.core.algorithm.heartrate

import kotlinx.serialization.Serializable

/**
 * 🚀 标准工程心率区间定义字典
 */
@Serializable
enum class HeartRateZone(
    val zoneIndex: Int,
    val labelCn: String,
    val labelEn: String,
    val minIntensity: Double,
    val maxIntensity: Double
) {
    REST_OR_BELOW(0, "静息/热身区 (<40%)", "Rest / Warm-Up (<40%)", 0.0, 0.40),
    WARM_UP(1, "信州慢走有氧恢复区 (40%~50%)", "Slow Walk Recovery (40%~50%)", 0.40, 0.50),
    FAT_BURN(2, "有氧燃脂过渡区 (50%~70%)", "Aerobic Transition (50%~70%)", 0.50, 0.70),
    AEROBIC_IWT_TARGET(3, "信州快走核心达标区 (70%~85%)", "Fast Walk Target (70%~85%)", 0.70, 0.85),
    ANAEROBIC_HARD(4, "高强无氧突破区 (85%~90%)", "Anaerobic High (85%~90%)", 0.85, 0.90),
    /**
     * Its upper bound of 1.50 still covers ratios above 1.0.
     */
    RED_LINE_EXTREME(5, "极限危险区 (≥90% 触发SOS降速报警)", "Extreme / Red Line Alert (≥90%)", 0.90, 1.50);
}
