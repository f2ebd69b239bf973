/*
 * Creates a new main-thread coroutine scope on each call.
 */
package com.cylerex.inner.overlay.view

import kotlinx.coroutines.MainScope

object MainScopeProvider : ()->Any {
    override fun invoke(): Any {
        return MainScope()
    }
}
