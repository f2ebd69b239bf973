// Stand-in for the translator app's client (com.zaz.translate.app): translate hands on to Debian's
// apertium (answering the app's JSON: translation, source, or errorMessage); logEvent (analytics)
// is a plain log line.
package com.zaz.translate.app

import android.app.Application
import android.content.Context
import android.util.Log
import gtstub.StandInTools
import gtstub.StandInTools.TAG
import java.io.IOException
import org.json.JSONObject

/** JSON {"translation", "source"}; on failure {"errorMessage"} without a translation. */
fun translate(context: Context, text: String, sourceLanguage: String?, targetLanguage: String): String? {
    val json = JSONObject()
    try {
        val result = StandInTools.translate(text, sourceLanguage, targetLanguage)
        json.put("translation", result.text)
        json.put("source", result.sourceLanguage)
    } catch (e: IOException) {
        Log.w(TAG, "translate failed: ${e.message}")
        json.put("errorMessage", e.message ?: e.toString())
    }
    return json.toString()
}

fun Application.logEvent(context: Context, name: String, params: Map<String, *>) {
    Log.i(TAG, "logEvent $name $params")
}

@JvmName("logEventFor")
fun logEvent(application: Application, context: Context, name: String, params: Map<String, *>) =
    application.logEvent(context, name, params)
