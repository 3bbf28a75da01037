package app.nativecrash

import logging.ErrorLogger

// Logs the failure of the task named [taskName] instead of throwing it.
class ScanState(@JvmField val kind: Int, @JvmField val handler: NativeCrashHandler, @JvmField val taskName: String) {
    fun onFailure(error: Throwable) {
        ErrorLogger.logFailure("The native crash $taskName task failed: ", error, '.', handler.config.logger)
    }
}
