package intervals

// A time span, both ends inclusive, in which the user had opted out.
class OptOutInterval(@JvmField val start: Long, @JvmField val end: Long)
