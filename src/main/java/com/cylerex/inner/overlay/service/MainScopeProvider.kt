package com.cylerex.inner.overlay.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Creates a new main scope each time it is invoked.
 */
object MainScopeProvider : () -> CoroutineScope {
    /**
     * Each scope has its own job, so cancelling one leaves others running.
     */
    override fun invoke(): CoroutineScope = MainScope()
}
