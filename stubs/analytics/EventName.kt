package analytics

/** Stand-in for the analytics SDK's event names. */
enum class EventName(val value: String) {
    EXCEPTION("\$exception")
}
