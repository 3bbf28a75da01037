/*
 * Adds every element of an iterable to a collection and reports whether it changed.
 */
package collections

object ListAppender {
    @JvmStatic
    fun <T> addAll(from: Iterable<T>, into: MutableCollection<in T>): Boolean = into.addAll(from)
}
