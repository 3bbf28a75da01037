package app.nativecrash

import app.common.ClockProvider

// The wall clock, in milliseconds; exit timestamps and opt-out times share it.
object SystemClock : ClockProvider {
    override fun provide(): Any? = System.currentTimeMillis()
}
