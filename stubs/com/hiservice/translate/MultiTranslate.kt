// Stand-in for the maker's cloud translation client (com.hiservice.translate): hands translation
// to Debian's apertium; the source language is detected when not given.
package com.hiservice.translate

import android.util.Log
import com.hiservice.core.HaveFun
import gtstub.StandInTools
import gtstub.StandInTools.TAG
import java.io.IOException

class MultiTranslateResult(val isSuccess: Boolean, val result: MultiTranslateTexts?, val msg: String? = null)

class MultiTranslateTexts(val texts: Array<String>)

/** Translates every text; any failure (pair not installed, tool error) fails the whole call. */
fun HaveFun.multiTranslate(
    sourceLang: String,
    targetLang: String,
    arrayOfStrings: Array<String>,
): MultiTranslateResult? {
    if (arrayOfStrings.isEmpty()) return MultiTranslateResult(true, MultiTranslateTexts(emptyArray()))
    return try {
        val source = sourceLang.takeUnless { it.isEmpty() || it == "auto" }
            ?: StandInTools.detectSourceLanguage(arrayOfStrings.joinToString("\n"), targetLang)
        val texts = Array(arrayOfStrings.size) {
            StandInTools.translate(arrayOfStrings[it], source, targetLang).text
        }
        MultiTranslateResult(true, MultiTranslateTexts(texts))
    } catch (e: IOException) {
        Log.w(TAG, "multiTranslate failed: ${e.message}")
        MultiTranslateResult(false, null, e.message)
    }
}
