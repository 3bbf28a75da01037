package app.common

// Produces a value on demand, such as a clock reading or a new executor.
interface ClockProvider {
    fun provide(): Any?
}
