/*
 * Runs through androidx.startup when the app starts, preparing KeyValue storage and storing the
 * Application in AppContextHolder. This happens before any SDK call needs them. The cast fails if
 * the application context is not an Application.
 */
package com.cylerex.open.global

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import com.cylerex.translate.kv.KeyValue
import core.AppContextHolder

@Keep
class GtInitializer : Initializer<GtInitializer> {
    override fun create(context: Context): GtInitializer {
        KeyValue.init(context)
        AppContextHolder.instance.mApplication = context.applicationContext as Application
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>?>> {
        // No dependencies on other libraries.
        return ArrayList()
    }
}
