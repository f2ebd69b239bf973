package app.system

import android.content.Context
import android.net.ConnectivityManager

fun Context.isNetworkConnected(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    // No active network means not connected; otherwise it must be both available and connected.
    return activeNetwork != null && activeNetwork.isAvailable && activeNetwork.isConnected
}

object NetworkChecker {
    fun isNetworkConnected(context: Context): Boolean = context.isNetworkConnected()
}
