package collections

object ListOps {
    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    // [defaults] marks the arguments left at their defaults; a null prefix or postfix is empty.
    @JvmStatic
    fun <T> joinToString(items: Iterable<T>, separator: String, prefix: String?, postfix: String?, transform: ((T) -> CharSequence)?, defaults: Int): String =
        items.joinToString(separator, prefix.orEmpty(), postfix.orEmpty(), transform = transform)

    @JvmStatic
    fun <T> plus(first: Collection<T>, second: Iterable<T>): ArrayList<T> = ArrayList(first + second)
}
