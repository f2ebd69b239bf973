package app.floating

import android.content.Context
import com.cylerex.inner.overlay.service.AccessService

class OverlayState(val context: Context) {
    /**
     * Unlike the properties below, this holds the Lazy itself, so read .value to get the list.
     */
    val batchedTransitionHelper = lazy(ArrayListSupplier)
    val bundle = HashMap<Any, Any>()
    val dp16 by lazy(Dp16Supplier(this))
    val broadcastManager by lazy(BroadcastManagerProvider(this))
    val mainScope by lazy(MainScopeSupplier)

    /** Translate-all (highlight state): the accessibility service collects the screen's text nodes. */
    fun startSetupMultiTranslate() = AccessService.startServiceForStartMultiNodes(context)
}
