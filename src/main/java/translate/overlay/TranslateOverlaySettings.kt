package translate.overlay

/**
 * Settings of the point-translation overlays. Instant overlay: the text picker stays on while
 * an overlay shows and is stopped when the overlay is dismissed. Off unless turned on.
 */
class TranslateOverlaySettings {
    var isInstantOverlayEnabled = false

    fun stopOverlayPicker() {
        isInstantOverlayEnabled = false
    }
}

val translateOverlaySettings = TranslateOverlaySettings()
