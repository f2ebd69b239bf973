/*
 * Coroutine body that wraps the node set in a pooled Message tagged EVENT_NODE_INFO_DOWN and posts
 * it to RxRelay. The scope argument is not used.
 */
package com.cylerex.inner.overlay.service

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.inner.overlay.RxRelay
import kotlinx.coroutines.CoroutineScope

/**
 * Posts the collected nodes to the relay.
 */
class PostNodesLambda(
    private val nodes: LinkedHashSet<AccessibilityNodeInfo>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val msg = Message.obtain(null, RxRelay.EVENT_NODE_INFO_DOWN, nodes)
        RxRelay.post(msg)
    }
}
