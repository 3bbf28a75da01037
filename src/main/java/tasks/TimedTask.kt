package tasks

import app.nativecrash.NativeCrashHandler
import app.nativecrash.ScanState

// Runs [function] with the handler and the clock reading taken at submission; a failure goes to [state].
class TimedTask(
    private val function: (NativeCrashHandler, Long) -> Unit,
    private val handler: NativeCrashHandler,
    private val time: Long,
    private val state: ScanState,
) : Runnable {
    override fun run() {
        try {
            function.invoke(handler, time)
        } catch (error: Throwable) {
            state.onFailure(error)
        }
    }
}
