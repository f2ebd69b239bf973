package app.floating

class ServiceCleaner {
    suspend fun clean() {
        FloatingOverlay.instanceLazy.value.hide()
    }
}
