package core

// The clock offset recorded for a process id.
class PidEntry(@JvmField val pid: Int, @JvmField val offset: Long)
