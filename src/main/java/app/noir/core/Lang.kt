package app.noir.core

import java.util.Locale

/** The report language. */
enum class Lang {
    ZH, EN;

    companion object {
        /**
         * Maps a locale tag such as `zh-CN`, `zh_TW` or `zh-HK` to Chinese and
         * any other non-blank tag to English. Null or blank input gives null.
         */
        fun fromTag(tag: String?): Lang? {
            val value = tag?.trim()?.lowercase(Locale.ROOT)?.replace('_', '-')
            if (value.isNullOrBlank()) return null
            // Only the leading "zh" matters, so zh, zh-CN and zh_TW all give ZH.
            return if (value.startsWith("zh")) ZH else EN
        }
    }
}
