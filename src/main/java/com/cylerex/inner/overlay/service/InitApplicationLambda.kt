package com.cylerex.inner.overlay.service

import kotlinx.coroutines.CoroutineScope
import cyvitec.OverlayWindowHelper

/**
 * Hands the service's application to the overlay helper.
 */
class InitApplicationLambda(
    private val accessService: AccessService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is unused; the application is passed rather than the service.
        OverlayWindowHelper.showOverlay(accessService.application)
    }
}
