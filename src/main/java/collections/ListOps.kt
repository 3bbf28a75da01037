/*
 * Static wrappers over Kotlin's sort, join and concatenation for Java callers. sortedWith returns
 * a new stably sorted list. plus always builds a fresh ArrayList holding first and then second.
 */
package collections

object ListOps {
    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    @JvmStatic
    fun <T> joinToString(items: Iterable<T>, separator: String, transform: (T) -> CharSequence): String = items.joinToString(separator, transform = transform)

    @JvmStatic
    fun <T> plus(first: Collection<T>, second: Iterable<T>): ArrayList<T> = ArrayList(first + second)
}
