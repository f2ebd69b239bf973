/*
 * Creates a new MainScope on each call, used as OverlayState's lazy mainScope initializer.
 */
package app.floating

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object MainScopeSupplier : () -> CoroutineScope {
    override fun invoke() = MainScope()
}
