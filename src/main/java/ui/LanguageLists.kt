package ui

/**
 * Language codes (plain ISO 639-1) offered for translation: [targetLanguageCodes] are the
 * languages a text can be translated into, [sourceLanguageCodes] add "auto" (detect the
 * language of the text) in front of them.
 */
object LanguageLists {
    const val AUTO = "auto"

    val targetLanguageCodes: List<String> = listOf(
        "af", "am", "ar", "az", "be", "bg", "bn", "bs", "ca", "co", "cs", "cy", "da", "de", "el",
        "en", "eo", "es", "et", "eu", "fa", "fi", "fr", "fy", "ga", "gd", "gl", "gu", "ha", "he",
        "hi", "hr", "ht", "hu", "hy", "id", "ig", "is", "it", "ja", "jv", "ka", "kk", "km", "kn",
        "ko", "ku", "ky", "la", "lb", "lo", "lt", "lv", "mg", "mi", "mk", "ml", "mn", "mr", "ms",
        "mt", "my", "ne", "nl", "no", "ny", "or", "pa", "pl", "ps", "pt", "ro", "ru", "rw", "sd",
        "si", "sk", "sl", "sm", "sn", "so", "sq", "sr", "st", "su", "sv", "sw", "ta", "te", "tg",
        "th", "tk", "tl", "tr", "tt", "ug", "uk", "ur", "uz", "vi", "xh", "yi", "yo", "zh", "zu"
    )

    val sourceLanguageCodes: List<String> = listOf(AUTO) + targetLanguageCodes
}
