/*
 * Coroutine body that reads the action of a possibly null intent and passes it to the matching
 * AccessService handler. It logs a message before the start and stop actions.
 */
package com.cylerex.inner.overlay.service

import android.content.Intent
import kotlinx.coroutines.CoroutineScope

class ActionDispatchLambda(
    private val accessService: AccessService,
    private val intent: Intent?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null intent, or an action that matches none of the three constants, falls to the empty
        // else branch, so nothing runs.
        when (intent?.action) {
            /**
             * 开启全局
             */
            AccessService.ACTION_NODES_START -> {
                accessService.log("开始全局翻译")
                accessService.handleActionStartSingleMultiNode()
            }
            AccessService.ACTION_DOWN -> {
                accessService.handleActionDown()
            }
            /**
             * 结束全局
             */
            AccessService.ACTION_NODES_STOP -> {
                accessService.log("结束全局翻译")
                accessService.handleActionStopMultiNode()
            }
            else -> {
            }
        }
    }
}
