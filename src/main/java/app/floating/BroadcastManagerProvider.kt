/*
 * Gives the LocalBroadcastManager for an OverlayState's context, serving as that state's lazy
 * broadcastManager initializer.
 */
package app.floating

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class BroadcastManagerProvider(private val outer: OverlayState) : () -> LocalBroadcastManager {
    override fun invoke(): LocalBroadcastManager = LocalBroadcastManager.getInstance(outer.context)
}
