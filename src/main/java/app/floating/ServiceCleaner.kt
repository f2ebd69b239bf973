package app.floating

class ServiceCleaner {
    suspend fun clean() {
        FloatingOverlay.bindingLazy.value.hide()
    }
}
