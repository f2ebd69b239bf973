package app.overlay.service

/**
 * Caller packages whose full-screen translation the overlay service never takes over
 * (none known: the set is empty).
 */
object ExcludedPackages {
    val packages: Set<String> = emptySet()
}
