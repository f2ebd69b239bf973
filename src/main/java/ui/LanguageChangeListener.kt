package ui

import android.content.Context

/** Callbacks of the language panel ([LanguageOverlay]) of the result screen. */
interface LanguageChangeListener {
    /** The user picked a language: translate again from [fromLanguageCode] to [toLanguageCode]. */
    fun onLanguageSelected(fromLanguageCode: String, toLanguageCode: String)

    /** The user asked to continue in the translate app with the languages [sourceLanguage] -> [targetLanguage]. */
    fun openCyviTec(context: Context, sourceLanguage: String?, targetLanguage: String?)
}
