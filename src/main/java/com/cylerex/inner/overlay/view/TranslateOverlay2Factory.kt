/*
 * Creates a new TranslateOverlay2 for the container's context on each call.
 */
package com.cylerex.inner.overlay.view

import translate.overlay.TranslateOverlay2

class TranslateOverlay2Factory(val container:FloatingContainer):()->Any {
    override fun invoke(): Any {
        return TranslateOverlay2(container.context)
    }
}
