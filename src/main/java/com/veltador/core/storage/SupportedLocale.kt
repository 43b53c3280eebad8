/*
 * Defines the fixed set of app languages, each with a tag, a display name, a short badge and an
 * RTL flag. fromTag turns any incoming tag into exactly one entry: it tries an exact match first,
 * then a language prefix, and falls back to English, so it never fails. fromSystemDefault feeds it
 * the device locale, and toJavaLocale maps an entry back to a java.util.Locale.
 */
package com.veltador.core.storage

import java.util.Locale

enum class SupportedLocale(
    val tag: String,
    val displayName: String,
    val shortBadge: String,
    val isRtl: Boolean = false
) {
    ZH_CN("zh-CN", "简体中文", "简"),
    EN_US("en-US", "English", "EN"),
    JA_JP("ja-JP", "日本語 (信州大原典)", "日"),
    ZH_TW("zh-TW", "繁體中文", "繁"),
    KO_KR("ko-KR", "한국어 (Korean)", "한"),

    // === 欧洲 Europe ===
    DE_DE("de-DE", "Deutsch (German)", "DE"),
    FR_FR("fr-FR", "Français (French)", "FR"),
    ES_ES("es-ES", "Español (Spanish)", "ES"),
    PT_BR("pt-BR", "Português (Brasil/PT)", "PT"),
    IT_IT("it-IT", "Italiano (Italian)", "IT"),
    RU_RU("ru-RU", "Русский (Russian)", "RU"),

    // === 中东 Middle East (RTL) ===
    AR_SA("ar-SA", "العربية (Arabic)", "ع", isRtl = true),

    // === 东南亚补充 Southeast Asia supplement ===
    TH_TH("th-TH", "ไทย (Thai)", "ไทย"),
    VI_VN("vi-VN", "Tiếng Việt", "VI"),
    ID_ID("id-ID", "Bahasa Indonesia", "ID");

    /**
     * The when has no else branch, so adding an entry without a mapping here fails to compile.
     */
    fun toJavaLocale(): Locale = when (this) {
        ZH_CN -> Locale.SIMPLIFIED_CHINESE
        ZH_TW -> Locale.TRADITIONAL_CHINESE
        EN_US -> Locale.US
        JA_JP -> Locale.JAPAN
        KO_KR -> Locale.KOREA
        DE_DE -> Locale.GERMANY
        FR_FR -> Locale.FRANCE
        ES_ES -> Locale("es", "ES")
        PT_BR -> Locale("pt", "BR")
        IT_IT -> Locale.ITALY
        RU_RU -> Locale("ru", "RU")
        AR_SA -> Locale("ar", "SA")
        TH_TH -> Locale("th", "TH")
        VI_VN -> Locale("vi", "VN")
        ID_ID -> Locale("id", "ID")
    }

    companion object {
        fun fromTag(tag: String): SupportedLocale {
            // Normalizing lets underscore and case variants match, e.g. " zh_TW " becomes "zh-tw",
            // which equals the lowered tag of ZH_TW.
            val normalized = tag.trim().replace('_', '-').lowercase()
            // 先精确匹配 / Exact match
            entries.firstOrNull { it.tag.lowercase() == normalized }?.let { return it }
            // 再按语言家族模糊匹配 / Then fuzzy match by language family
            return when {
                // Traditional Chinese regions and script subtags are tested before the bare "zh"
                // prefix: "zh-Hant-CN" has no exact match but contains "hant", so it lands on
                // ZH_TW rather than ZH_CN.
                normalized.startsWith("zh-tw") || normalized.startsWith("zh-hk") || normalized.startsWith("zh-mo") || normalized.contains("hant") -> ZH_TW
                normalized.startsWith("zh") -> ZH_CN
                normalized.startsWith("ja") -> JA_JP
                normalized.startsWith("ko") -> KO_KR
                normalized.startsWith("de") -> DE_DE
                normalized.startsWith("fr") -> FR_FR
                normalized.startsWith("es") -> ES_ES
                normalized.startsWith("pt") -> PT_BR
                normalized.startsWith("it") -> IT_IT
                normalized.startsWith("ru") -> RU_RU
                normalized.startsWith("ar") -> AR_SA
                normalized.startsWith("th") -> TH_TH
                normalized.startsWith("vi") -> VI_VN
                // Both "id" and the older "in" language code map to Indonesian.
                normalized.startsWith("id") || normalized.startsWith("in") -> ID_ID
                normalized.startsWith("en") -> EN_US
                else -> EN_US
            }
        }

        fun fromSystemDefault(): SupportedLocale {
            val sys = Locale.getDefault()
            // If toLanguageTag throws, the tag is rebuilt from language and country; an empty
            // country leaves a trailing hyphen such as "en-", which still reaches EN_US by prefix.
            val tag = runCatching { sys.toLanguageTag() }.getOrElse { "${sys.language}-${sys.country}" }
            return fromTag(tag)
        }
    }
}
