/*
 * Returns the local broadcast manager for the container's context, whose broadcasts stay inside
 * the app's process.
 */
package com.cylerex.inner.overlay.view

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class LocalBroadcastManagerProvider(val container : FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return LocalBroadcastManager.getInstance(container.context)
    }
}
