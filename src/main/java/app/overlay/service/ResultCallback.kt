package app.overlay.service

/**
 * Outcome of a request to the overlay AIDL service (true: the service took it over).
 */
interface ResultCallback {
    fun onResult(success: Boolean)
}
