package app.nativecrash

// The wall clock, in milliseconds; exit timestamps and opt-out times share it.
object SystemClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
