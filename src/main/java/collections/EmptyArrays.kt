package collections

object EmptyArrays {
    @JvmField
    val EMPTY: List<Nothing> = emptyList()
}
