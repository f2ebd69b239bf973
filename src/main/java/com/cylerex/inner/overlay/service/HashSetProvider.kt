package com.cylerex.inner.overlay.service

/**
 * Creates a new empty set each time it is invoked.
 */
object HashSetProvider : () -> HashSet<Any> {
    /**
     * A new set per call, so callers never share one.
     */
    override fun invoke(): HashSet<Any> = HashSet()
}
