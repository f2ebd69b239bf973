/*
 * Starts a new background thread on each call and builds the container's FloatingHandler on that
 * thread's looper.
 */
package com.cylerex.inner.overlay.view

import android.os.HandlerThread

class FloatingHandlerFactory(val container: FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        val handlerThread = HandlerThread("Floating").apply { start() }
        return FloatingContainer.FloatingHandler(handlerThread.looper,container)
    }
}
