/*
 * Sends the held intent through the state's broadcast manager from a coroutine on its main scope.
 */
package app.floating

import android.content.Intent
import kotlinx.coroutines.launch

class BroadcastSender(private val outer: OverlayState, private val intent: Intent) {
    fun launch() = outer.mainScope.launch { outer.broadcastManager.sendBroadcast(intent) }
}
