/*
 * Static helpers that copy an array into a new ArrayList or List.
 */
package collections

object ArrayUtils {
    @JvmStatic
    fun <T> arrayListOf(array: Array<T>): ArrayList<T> = kotlin.collections.arrayListOf(*array)

    @JvmStatic
    fun <T> toList(array: Array<T>): List<T> = array.toList()
}
