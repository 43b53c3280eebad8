/*
 * Defines the fixed set of interval-walking cues, each holding a stable code plus Chinese and
 * English voice text, a Chinese card title and a Chinese explanation. Callers pick an entry and
 * read the text field for their channel; only the voice prompt has an English version.
 */
package com.veltador.core.algorithm.iwt

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes an enum by its constant name, not by code, so renaming a constant
 * changes its serialized form.
 */
@Serializable
enum class PostureCueTrigger(
    val code: String,
    val voicePromptCn: String,
    val voicePromptEn: String,
    val cardTitleCn: String,
    val medicalPrincipleCn: String
) {
    /**
     * Both phase prompts state a three-minute phase in their text, so a different phase length
     * would leave these strings out of date.
     */
    PHASE_SWITCH_TO_FAST(
        code = "CUE_FAST_START",
        voicePromptCn = "进入3分钟快走阶段！请视线看前方25米，手肘弯曲90度大幅摆臂，迈大步脚跟先着地！",
        voicePromptEn = "Entering 3-minute Fast Walk! Look 25 meters ahead, bend elbows at 90 degrees, and take wider strides landing on your heel!",
        cardTitleCn = "快走阶段：三大黄金姿态要领",
        medicalPrincipleCn = "调动下半身60%肌肉群，使心率提升至最大体力的70%（微喘但能简短应答）。"
    ),

    PHASE_SWITCH_TO_SLOW(
        code = "CUE_SLOW_START",
        voicePromptCn = "很好！进入3分钟慢走恢复阶段，自然放松肩膀，深呼吸调整心率。",
        voicePromptEn = "Great job! Entering 3-minute Slow Recovery Walk. Relax your shoulders and breathe deeply.",
        cardTitleCn = "慢走阶段：主动有氧恢复",
        medicalPrincipleCn = "通过快慢交替产生心肺负荷差，刺激线粒体活性，预防持续高强度带来的关节劳损。"
    ),

    STRIDE_TOO_SHORT(
        code = "CUE_STRIDE_SHORT",
        voicePromptCn = "检测到步幅偏小，请比平时迈大3到5厘米，脚跟先着地！",
        voicePromptEn = "Stride length is too short. Reach 3 to 5 cm wider than usual and land on your heel!",
        cardTitleCn = "姿态纠偏：请迈大步幅 (+3~5cm)",
        medicalPrincipleCn = "信州大学研究证实：单纯小碎步快走无法充分拉伸大腿股四头肌与臀大肌，大步幅才能实现5个月肌力提升10%。"
    ),

    ARM_SWING_WEAK(
        code = "CUE_ARM_SWING",
        voicePromptCn = "手肘请保持90度弯曲，向后有力摆臂，带动肩胛骨与腰腹核心！",
        voicePromptEn = "Keep elbows bent at 90 degrees and swing arms vigorously to engage your core!",
        cardTitleCn = "姿态纠偏：手肘90度大幅摆臂",
        medicalPrincipleCn = "大幅摆臂能自然带动骨盆旋转，不仅让大步幅更省力，还能额外提升15%的上肢与核心热量消耗。"
    ),

    INTENSITY_TOO_LOW(
        code = "CUE_SPEED_UP",
        voicePromptCn = "当前心率与步频未达到70%有效阈值，请跟随节拍器加快步伐！",
        voicePromptEn = "Intensity is below the 70% threshold. Follow the metronome beats and speed up!",
        cardTitleCn = "强度提醒：冲刺70%最大体力区",
        medicalPrincipleCn = "只有达到『稍微有些喘、无法轻松闲聊但能简短回答』的强度，才能计入每周60分钟有效快走时长。"
    ),

    /**
     * This entry and the next cover walks with no heart-rate device, where intensity is judged
     * from cadence and stride. This one only informs, while the next asks the walker to speed up.
     */
    HEART_RATE_DISCONNECTED_NOTICE(
        code = "CUE_HR_DISCONNECTED",
        voicePromptCn = "心率设备未连接，当前将根据您的实测步频与步幅评估快走达标强度。",
        voicePromptEn = "Heart rate device is not connected. Fast walk intensity is evaluated using your real-time cadence and stride.",
        cardTitleCn = "外设提示：心率设备未连接 (步频对偶评估)",
        medicalPrincipleCn = "未连接蓝牙心率设备时，系统自动启用三维步态、气压坡度与代谢当量对偶观测模型评估70%有效快走。"
    ),

    CADENCE_BELOW_TARGET_NO_HR(
        code = "CUE_CADENCE_LOW_NO_HR",
        voicePromptCn = "心率设备未连接，当前实测步频未达到快走目标，请跟随节拍器加快步伐！",
        voicePromptEn = "Heart rate monitor not connected and cadence is below target. Please follow the metronome and speed up!",
        cardTitleCn = "步频提醒：心率未连接·请跟紧快走节拍",
        medicalPrincipleCn = "未连接心率外设时，保持≥92%目标快走步频并迈大步幅是激发PGC-1α线粒体活性的核心指标。"
    ),

    /**
     * The explanation says the beat is muted and a protection mode is on, but this enum only
     * carries that text and does neither itself.
     */
    HEART_RATE_DANGER(
        code = "CUE_HR_SOS",
        voicePromptCn = "警报！心率已超过安全红线，请立即放慢脚步并深呼吸！",
        voicePromptEn = "Warning! Heart rate exceeded safety limit. Slow down immediately and breathe deeply!",
        cardTitleCn = "安全预警：心率超限保护",
        medicalPrincipleCn = "安全第一！系统已自动为您静音高频节拍并切换为保护模式。"
    );
}
