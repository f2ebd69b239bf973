/*
 * Builds a new Handler bound to the main thread's Looper on each call.
 */
package floating

import android.os.Handler
import android.os.Looper

object MainHandlerSupplier : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
