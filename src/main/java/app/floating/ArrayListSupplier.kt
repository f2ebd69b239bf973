/*
 * Supplies a new empty ArrayList on every call, serving as a lazy initializer.
 */
package app.floating

object ArrayListSupplier : () -> ArrayList<Any> {
    override fun invoke() = arrayListOf<Any>()
}
