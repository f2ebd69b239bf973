package app.floating

/** Creates the bubble (FloatingOverlay.bindingLazy holds the one instance). */
object OverlayFactory {
    fun create() = FloatingOverlay()
}
