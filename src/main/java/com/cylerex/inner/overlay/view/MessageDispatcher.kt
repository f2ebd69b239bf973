/*
 * Forwards each handler message to the container's onReceiveEvent.
 */
package com.cylerex.inner.overlay.view

import android.os.Message

class MessageDispatcher(val receiver: FloatingContainer) : (Message)->Unit {
    override fun invoke(msg: Message) {
        receiver.onReceiveEvent(msg)
    }
}
