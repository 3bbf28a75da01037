/*
 * One shared empty list, exposed as a static field to Java callers.
 */
package collections

object EmptyLists {
    @JvmField
    val EMPTY: List<Nothing> = emptyList()
}
