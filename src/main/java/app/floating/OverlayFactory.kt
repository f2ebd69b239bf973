package app.floating

/** Creates the bubble (FloatingOverlay.instanceLazy holds the one instance). */
object OverlayFactory {
    fun create() = FloatingOverlay()
}
