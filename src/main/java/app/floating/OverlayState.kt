package app.floating

import android.content.Context

class OverlayState(val context: Context) {
    val batchedTransitionHelper = lazy(ArrayListSupplier)
    val bundle = HashMap<Any, Any>()
    val dp16 by lazy(Dp16Supplier(this))
    val broadcastManager by lazy(BroadcastManagerProvider(this))
    val mainScope by lazy(MainScopeSupplier)
}
