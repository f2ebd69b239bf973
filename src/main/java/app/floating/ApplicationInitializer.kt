package app.floating

class ApplicationInitializer {
    suspend fun initialize() {
        val overlay = FloatingOverlay.instanceLazy.value
        // lateinit property; throws while it has not been set
        FloatingOverlay.mApplication
        overlay.show()
    }
}
