/*
 * Returns the LocalBroadcastManager for the given FloatingMenu's context; getInstance hands back
 * one shared instance per application.
 */
package floating

import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class ContextBroadcastManagerSupplier(private val outer: FloatingMenu) : () -> LocalBroadcastManager {
    override fun invoke(): LocalBroadcastManager = LocalBroadcastManager.getInstance(outer.context)
}
