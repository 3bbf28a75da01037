/*
 * The last index of a list, which is -1 when the list is empty.
 */
package collections

object ListBounds {
    @JvmStatic
    fun lastIndex(list: List<*>): Int = list.lastIndex
}
