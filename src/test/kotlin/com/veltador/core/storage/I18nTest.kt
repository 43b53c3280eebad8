/*
 * i18n: locale tags to SupportedLocale, the zh/en/ja pick of VeltaDorGlobalI18n with its voice
 * prompts, and I18nResourceManager's lookup through the current or an override locale.
 */
package com.veltador.core.storage

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks locale resolution and lookup. fromTag normalizes tags. translate chooses among zh, en and
 * ja strings. voicePrompt and I18nResourceManager.resolve fall back to English text, or to the key
 * itself.
 */
class I18nTest {
    @Test
    fun tagsResolveByExactMatchThenLanguageFamilyThenEnglish() {
        // Surrounding spaces and an underscore separator are both accepted.
        assertEquals(SupportedLocale.ZH_TW, SupportedLocale.fromTag(" zh_TW "))
        // The Hant script subtag outweighs the CN region.
        assertEquals(SupportedLocale.ZH_TW, SupportedLocale.fromTag("zh-Hant-CN"))
        // Other Chinese regions fall to ZH_CN.
        assertEquals(SupportedLocale.ZH_CN, SupportedLocale.fromTag("zh-SG"))
        // The legacy "in" code still resolves to Indonesian.
        assertEquals(SupportedLocale.ID_ID, SupportedLocale.fromTag("in-ID"))
        // An unsupported language ends at EN_US.
        assertEquals(SupportedLocale.EN_US, SupportedLocale.fromTag("sw-KE"))
    }

    @Test
    fun translatePicksChineseJapaneseOrEnglishFallback() {
        val pick = { l: SupportedLocale -> VeltaDorGlobalI18n.translate(locale = l, zh = "中", en = "E", ja = "日") }
        // KO_KR gets the English string because translate only takes zh, en and ja.
        assertEquals(listOf("中", "中", "日", "E", "E"), listOf(SupportedLocale.ZH_CN, SupportedLocale.ZH_TW, SupportedLocale.JA_JP, SupportedLocale.EN_US, SupportedLocale.KO_KR).map(pick))
    }

    @Test
    fun voicePromptsSpeakTheLocaleAndUnknownKeysStayKeys() {
        assertEquals("インターバル速歩トレーニングが完了しました。お疲れさまでした！", VeltaDorGlobalI18n.voicePrompt(SupportedLocale.JA_JP, "workoutCompleted"))
        // A locale with no prompt table of its own speaks the English text.
        assertEquals("Stationary detected. Workout auto-paused. Walk 4 steps to auto-resume.", VeltaDorGlobalI18n.voicePrompt(SupportedLocale.DE_DE, "workoutAutoPaused"))
        // An unknown key comes back unchanged.
        assertEquals("noSuchPrompt", VeltaDorGlobalI18n.voicePrompt(SupportedLocale.ZH_CN, "noSuchPrompt"))
    }

    @Test
    fun resourceManagerResolvesThroughCurrentOrOverrideLocale() {
        val manager = I18nResourceManager()
        manager.switchLocaleByTag("ja_JP")
        assertEquals("インターバル速歩 (信州大学式)", manager.resolve(I18nResourceManager.Key.IWT_TITLE))
        // The override applies to this call only; the next line shows currentLocale is still
        // JA_JP.
        assertEquals("Interval Walking Training (IWT)", manager.resolve(I18nResourceManager.Key.IWT_TITLE, SupportedLocale.FR_FR))
        assertEquals(SupportedLocale.JA_JP, manager.currentLocale.value)
        assertEquals("iwt.unknown", manager.resolve("iwt.unknown"))
    }
}
