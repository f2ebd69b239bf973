/*
 * Creates a new SpeechTranslator bound to the container's context on each call.
 */
package com.cylerex.inner.overlay.view

import translate.overlay.SpeechTranslator

class SpeechTranslatorFactory(val container : FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return SpeechTranslator(container.context)
    }
}
