/*
 * Holds a fixed table of UI strings and an observable current locale. Each string is keyed by a
 * dotted name and stored as a Chinese, English and Japanese triple. switchLocale and
 * switchLocaleByTag both write one state flow, which observers collect through currentLocale.
 * resolve reads that locale or a per-call override, looks the key up, and hands all three variants
 * to VeltaDorGlobalI18n.translate. Unknown keys come back unchanged, so a missing entry shows its
 * key instead of failing.
 */
package com.veltador.core.storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class I18nResourceManager(
    initialLocale: SupportedLocale = SupportedLocale.ZH_CN
) {
    /**
     * Defaults to ZH_CN. The mutable flow is private, so only this class changes the locale, and
     * StateFlow does not re-emit when the same locale is set again.
     */
    private val _currentLocale = MutableStateFlow(initialLocale)
    /**
     * Read-only view of the same flow: collectors get the current value at once, then each
     * distinct change.
     */
    val currentLocale: StateFlow<SupportedLocale> = _currentLocale.asStateFlow()

    // 结构化系统资源字典 (Resource Keys -> Triple<ZH, EN, JA>)
    private val dictionary = mapOf(
        // 🌟 IWT 训练主标题
        Key.IWT_TITLE to Triple(
            "日式间歇快走 (IWT)",
            "Interval Walking Training (IWT)",
            "インターバル速歩 (信州大学式)"
        ),
        Key.IWT_SUBTITLE_CLINICAL to Triple(
            "日本信州大学医学部能势博教授团队研发 · 3分钟慢走+3分钟快走交替",
            "Developed by Prof. Hiroshi Nose at Shinshu University · 3-min Slow & 3-min Fast Intervals",
            "信州大学医学部・能勢博教授グループ開発 · 3分ゆっくり＋3分早歩きの交互トレーニング"
        ),

        // 🟢 训练阶段名称 (Dynamic Phase Labels)
        Key.PHASE_SLOW_WALK to Triple(
            "慢速恢复走 (40%-50%体力)",
            "Slow Recovery Walk (40%-50% Effort)",
            "ゆっくり歩き (最大体力の40〜50%)"
        ),
        Key.PHASE_FAST_WALK to Triple(
            "大步幅快走 (≥70%最大体力)",
            "Fast Stride Walk (≥70% Peak Effort)",
            "早歩き (最大体力の70%以上・ややきつい)"
        ),

        // 🦶 行进动作与生物力学姿势规则 (空间运动域)
        Key.POSTURE_RULE_GAZE_25M to Triple(
            "视线看前方25米，挺胸收腹保持脊柱中立",
            "Look 25 meters ahead, keep chest up and spine neutral",
            "視線は約25メートル先へ、背筋を伸ばして胸を張る"
        ),
        Key.POSTURE_RULE_STRIDE_PLUS_5CM to Triple(
            "迈大步幅（比平时宽3~5厘米），脚跟先着地",
            "Widen your stride by 3–5 cm and land firmly on your heel",
            "普段より3〜5cm大股で踏み出し、かかとから着地する"
        ),
        Key.POSTURE_RULE_ARM_SWING_90 to Triple(
            "手肘弯曲90度，向后大幅有力摆臂带动骨盆",
            "Bend elbows at 90° and swing arms vigorously to drive pelvis rotation",
            "肘を90度に曲げ、後ろへ大きく振って骨盤を連動させる"
        ),

        // 🎯 阶梯指标与健身统计计划 (生理负荷域)
        Key.WEEKLY_GOAL_60MIN to Triple(
            "每周累计有效快走 ≥ 60分钟（5个月大腿肌力提升10%，最大摄氧量提升20%）",
            "Weekly Effective Fast Walk ≥ 60 min (+10% thigh strength & +20% VO2max in 5 months)",
            "週合計60分以上の早歩き目標（5ヶ月で筋力10%向上・持久力20%向上）"
        ),

        // ⚠️ 安全呼吸控制提示 (Safety SOS Layer)
        Key.SAFETY_HR_SOS_ALERT to Triple(
            "安全预警：您的心率已超过安全红线，节拍器已静音，请立即减速深呼吸！",
            "Safety Alert: Heart rate exceeded safe limit. Metronome muted—slow down and breathe deeply!",
            "安全警告：心拍数が安全上限を超えました。ただちにペースを落として深呼吸してください！"
        ),

        // 🔄 云端维护时的 Web 容灾提示
        Key.FALLBACK_WEB_MAINTENANCE to Triple(
            "云端节点正在升级维护，已为您无缝切换至全功能 Web 容灾模式",
            "Cloud node under maintenance. Seamlessly switched to Web Fallback mode",
            "サーバーメンテナンス中のため、Webフォールバックモードへ自動切替しました"
        )
    )

    // 字典 Key 常量定义
    object Key {
        // These values are the strings resolve receives. Each must match a key present in the
        // dictionary map, or resolve returns it verbatim.
        const val IWT_TITLE = "iwt.title"
        const val IWT_SUBTITLE_CLINICAL = "iwt.subtitle.clinical"
        
        const val PHASE_SLOW_WALK = "iwt.phase.slow_walk"
        const val PHASE_FAST_WALK = "iwt.phase.fast_walk"
        
        const val POSTURE_RULE_GAZE_25M = "iwt.posture.gaze_25m"
        const val POSTURE_RULE_STRIDE_PLUS_5CM = "iwt.posture.stride_plus_5cm"
        const val POSTURE_RULE_ARM_SWING_90 = "iwt.posture.arm_swing_90"
        
        const val WEEKLY_GOAL_60MIN = "iwt.goal.weekly_60min"
        const val SAFETY_HR_SOS_ALERT = "iwt.safety.hr_sos_alert"
        // Unlike the others, this key sits under the system prefix rather than iwt.
        const val FALLBACK_WEB_MAINTENANCE = "system.fallback.web_maintenance"
    }

    /**
     * 切换当前语种，并更新可观测的语种状态流
     */
    fun switchLocale(locale: SupportedLocale) {
        // Affects later resolve calls that have no override. Strings resolved earlier keep their
        // old language until re-resolved on a currentLocale emission.
        this._currentLocale.value = locale
    }

    /**
     * 按语言 Tag 切换语种
     */
    fun switchLocaleByTag(localeTag: String) {
        // How tags map to locales, including unrecognised tags, is left entirely to
        // SupportedLocale.fromTag, and whatever it returns becomes current.
        this._currentLocale.value = SupportedLocale.fromTag(localeTag)
    }

    /**
     * 按键解析目标字符串：将 Triple 资源交给全局翻译器按语种选择
     */
    fun resolve(key: String, localeOverride: SupportedLocale? = null): String {
        // An override applies to this call only and never touches the shared state. For example,
        // resolve(Key.IWT_TITLE, SupportedLocale.ZH_CN) leaves whatever locale the flow holds
        // still current.
        val activeLocale = localeOverride ?: _currentLocale.value
        // Destructuring is positional, so swapping entries inside a Triple would silently show the
        // wrong language. The unknown-key path never calls translate.
        val (zh, en, ja) = dictionary[key] ?: return key // 若 Key 缺失，直接返回 Key 本身
        
        // All three variants are passed by name, so the chosen string depends only on how
        // translate maps activeLocale to one of them.
        return VeltaDorGlobalI18n.translate(
            locale = activeLocale,
            zh = zh,
            en = en,
            ja = ja
        )
    }
}
