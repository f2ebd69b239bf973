package app.overlay.service

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import app.debuglog.DebugLog
import app.translate.api.TranslateResultCallback
import com.cylerex.open.global.GlobalTranslateApi

/**
 * Helpers for binding to the overlay AIDL service exposed by another package.
 */
object ServiceBinder {

    /**
     * Checks whether [pkg] exposes an exported service matching
     * [AidlConstants.HT_AIDL_SERVICE_NAME]. Requires `GET_SERVICES` package-
     * visibility lookup.
     */
    @JvmStatic
    fun Context.hasExportedService(pkg: String): Boolean {
        // Any failure, including a package that is not installed or not visible, yields false.
        return try {
            val info = packageManager.getPackageInfo(pkg, PackageManager.GET_SERVICES)
            // services is null when the package declares none; the resulting exception is caught
            // below and reported as false.
            info.services.any {
                it.exported && it.name == AidlConstants.HT_AIDL_SERVICE_NAME
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Binds [connection] to the `.overlay` service of [pkg].
     *
     * [callback] receives `false` when [pkg] is empty, exposes no exported
     * overlay service, or binding throws; otherwise [connection] reports
     * the outcome.
     */
    @JvmStatic
    fun bindOverlayService(
        context: Context,
        pkg: String?,
        callback: TranslateResultCallback?,
        connection: ServiceConnection
    ) {
        if (pkg.isNullOrEmpty()) {
            callback?.onResult(false)
            return
        }
        if (!context.hasExportedService(pkg)) {
            callback?.onResult(false)
            return
        }

        val intent = Intent().apply {
            // Restricting the intent to pkg makes it explicit; bindService rejects implicit
            // service intents.
            setPackage(pkg)
            // The action is derived from the package, e.g. "a.b" binds with action "a.b.overlay".
            action = pkg + ".overlay"
            putExtra("app_key", GlobalTranslateApi.appKey)
            putExtra("app_secret", GlobalTranslateApi.appSecret)
            // Tells the bound service which package made the request.
            putExtra("referrener", context.packageName)
        }

        DebugLog.LogWriter.i("AIDLService", "bindService: pkg:$pkg")
        try {
            // A false return means no binding was made, so the connection will never report and
            // false is sent here instead.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) callback?.onResult(false)
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onResult(false)
        }
    }

}
