/*
 * App-wide language picker for the inline Chinese, English and Japanese string triples: translate
 * chooses the variant for a SupportedLocale, and voicePrompt returns the spoken workout prompts
 * by key in that language.
 */
package com.veltador.core.storage

/**
 * Chinese locales (simplified and traditional) get the Chinese text, Japanese gets the Japanese
 * text, and every other locale falls back to English.
 */
object VeltaDorGlobalI18n {

    /**
     * Spoken prompts keyed by the names callers pass to [voicePrompt], each a (zh, en, ja) triple.
     */
    private val voicePrompts = mapOf(
        "workoutCompleted" to Triple(
            "恭喜您完成本次间歇快走训练！",
            "Congratulations, you have completed this interval walking workout!",
            "インターバル速歩トレーニングが完了しました。お疲れさまでした！"
        ),
        "workoutAutoPaused" to Triple(
            "检测到停步，已自动暂停，连续迈步4步后自动恢复。",
            "Stationary detected. Workout auto-paused. Walk 4 steps to auto-resume.",
            "停止を検知し自動一時停止しました。連続4歩で自動再開します。"
        )
    )

    /** Returns the variant of one (zh, en, ja) triple that fits [locale]. */
    fun translate(locale: SupportedLocale, zh: String, en: String, ja: String): String = when (locale) {
        SupportedLocale.ZH_CN, SupportedLocale.ZH_TW -> zh
        SupportedLocale.JA_JP -> ja
        else -> en
    }

    /** Returns the spoken prompt for [key] in [locale]; an unknown key comes back unchanged. */
    fun voicePrompt(locale: SupportedLocale, key: String): String {
        val (zh, en, ja) = voicePrompts[key] ?: return key
        return translate(locale, zh, en, ja)
    }
}
