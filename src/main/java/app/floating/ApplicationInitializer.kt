package app.floating

class ApplicationInitializer {
    suspend fun initialize() {
        val menu = FloatingOverlay.bindingLazy.value
        // lateinit property; throws while it has not been set
        FloatingOverlay.mApplication
        menu.show()
    }
}
