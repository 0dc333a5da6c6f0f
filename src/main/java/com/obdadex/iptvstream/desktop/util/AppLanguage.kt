/*
 * Lists the selectable interface languages with the labels and flag shown for each, and maps a
 * stored code back to an entry.
 */
package com.obdadex.iptvstream.desktop.util

enum class AppLanguage(
    val code: String,
    val displayName: String,
    val nativeName: String,
    val flagEmoji: String,
) {
    TURKISH("tr", "Turkish", "Türkçe", "🇹🇷"),
    ENGLISH("en", "English", "English", "🇬🇧"),
    GERMAN("de", "German", "Deutsch", "🇩🇪"),
    FRENCH("fr", "French", "Français", "🇫🇷"),
    SPANISH("es", "Spanish", "Español", "🇪🇸"),
    ARABIC("ar", "Arabic", "العربية", "🇸🇦"),

    ;

    val languageTag: String
        get() = when (this) {
            TURKISH -> "tr-TR"
            ENGLISH -> "en-US"
            GERMAN -> "de-DE"
            FRENCH -> "fr-FR"
            SPANISH -> "es-ES"
            ARABIC -> "ar-SA"
        }

    companion object {
        /**
         * Matches the code case-insensitively; an unmatched code falls back to TURKISH rather than
         * failing.
         */
        fun fromCode(code: String): AppLanguage =
            entries.find { it.code.equals(code, ignoreCase = true) } ?: TURKISH
    }
}
