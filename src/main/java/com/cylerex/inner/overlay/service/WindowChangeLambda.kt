/*
 * Coroutine body run for an accessibility event. When GlobalTranslateApi is initialised, it posts
 * the event's package name to RxRelay if the window id differs from the one AccessService stored.
 * It then records the new window state on the service.
 */
package com.cylerex.inner.overlay.service

import android.os.Message
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.CoroutineScope

class WindowChangeLambda(
    private val event: AccessibilityEvent?,
    private val accessService: AccessService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Before initialisation nothing is posted, and the service's window id, event flag and
        // root node stay unchanged.
        if (!GlobalTranslateApi.isInit()) return


        val packageName =
            event?.packageName

        //window changed: report the package name 
        if (event?.windowId != accessService.currentWindowId && !TextUtils.isEmpty(
                packageName
            )
        ) {
            // If the stored id is 5, the event's id is 7 and the package name is non-empty, the
            // name is posted and 7 is stored. An id of 7 a second time posts nothing.
            val msg = Message.obtain(null, RxRelay.EVENT_PACKAGE_NAME_CHANGE, packageName)
            RxRelay.post(msg)
        }
        //current window
        accessService.currentWindowId = event?.windowId
        //current event
        accessService.isAccessibilityEvent = true
        // The cached root node is cleared on every handled event, even when the window id has not
        // changed.
        accessService.rootNodeInfo = null
    }
}
