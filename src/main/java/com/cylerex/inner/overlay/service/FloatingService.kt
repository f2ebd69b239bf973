/*
 * Android service whose only work is to run an initializer when it is created and a cleaner when
 * it is destroyed, each blocking the calling thread until it finishes.
 */
package com.cylerex.inner.overlay.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.floating.ApplicationInitializer
import app.floating.ServiceCleaner
import kotlinx.coroutines.runBlocking

class FloatingService : Service() {

    /**
     * Returns a plain Binder that exposes no methods.
     */
    override fun onBind(intent: Intent): IBinder = Binder()

    override fun onCreate() {
        super.onCreate()
        // the bubble lives as long as this service
        runBlocking { ApplicationInitializer().initialize() }
    }

    override fun onDestroy() {
        runBlocking { ServiceCleaner().clean() }
        super.onDestroy()
    }
}
