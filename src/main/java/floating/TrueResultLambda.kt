package floating

import app.log.EventTracker

object TrueResultLambda : () -> Boolean {
    override fun invoke(): Boolean {
        EventTracker.log(110)
        return true
    }
}
