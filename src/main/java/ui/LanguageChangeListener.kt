package ui

import android.content.Context

/** Callbacks of the language panel ([LanguageOverlay]) of the result screen. */
interface LanguageChangeListener {
    /** The user picked a language: translate again from [fromLanguageCode] to [toLanguageCode]. */
    fun onLanguageSelected(fromLanguageCode: String, toLanguageCode: String)

    /** The user asked to continue in the translate app with the languages [f1] -> [t1]. */
    fun openCyviTec(context: Context, f1: String?, t1: String?)
}
