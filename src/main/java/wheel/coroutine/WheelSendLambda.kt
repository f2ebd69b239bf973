/*
 * Sends event code 40 to a wheel view's channel unless sending is closed.
 */
package wheel.coroutine

import com.cylerex.inner.overlay.view.wheel.GTWheelView

internal suspend fun wheelSendLambda(wheelView: GTWheelView<Any>) {
    if (!wheelView.eventChannel.isClosedForSend) {
        wheelView.eventChannel.send(40)
    }
}
