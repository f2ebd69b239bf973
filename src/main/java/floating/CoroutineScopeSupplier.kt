/*
 * Creates a new main-dispatcher scope backed by a SupervisorJob on each call.
 */
package floating

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object CoroutineScopeSupplier : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = MainScope()
}
