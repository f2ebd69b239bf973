/*
 * Logs the light-enter event to EventTracker, then always returns true.
 */
package floating

import app.log.EventTracker
import com.cylerex.inner.overlay.RxRelay

object TrueResultLambda : () -> Boolean {
    override fun invoke(): Boolean {
        EventTracker.log(RxRelay.EVENT_LIGHT_ENTER)
        return true
    }
}
