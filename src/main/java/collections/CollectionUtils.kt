package collections

object CollectionUtils {
    // The size of a collection, or 10 for any other iterable.
    @JvmStatic
    fun sizeOrDefault(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}
