/*
 * Bound service that reads credentials and the caller package from the bind Intent, sets up
 * GlobalTranslateApi with them, and returns a binder built for that caller.
 */
package com.cylerex.inner.overlay.aidl

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import app.overlay.service.FullTranslateService as FullTranslateBinder
import com.cylerex.open.global.GlobalTranslateApi

/**
 * Service interface for the open interface.
 */
@StabilityInferred(parameters = 0)
class FullTranslateService : Service() {

    /**
     * @param intent (app_key: Authentication Key, app_secret: Key, referrener: caller package)
     * @return aidl binder
     */
    override fun onBind(intent: Intent?): IBinder {
        // If the intent or an extra is missing, the key and secret fall back to empty strings,
        // while the caller package stays null.
        val appKey = intent?.getStringExtra("app_key") ?: ""
        val appSecret = intent?.getStringExtra("app_secret") ?: ""
        val callerPackage = intent?.getStringExtra("referrener")
        GlobalTranslateApi.init(appKey, appSecret)
        // init runs first, and if impl is still null these setters are skipped without error.
        GlobalTranslateApi.impl?.setCredentials(appKey, appSecret)
        GlobalTranslateApi.impl?.setCaller(callerPackage, applicationContext)
        Log.e("Hi-GT_AIDLService", "onBind, pkg:$callerPackage")
        return FullTranslateBinder(applicationContext, callerPackage)
    }
}
