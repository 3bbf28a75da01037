/*
 * Runs as a Runnable on the scan's executor. It gets the opt-in future, the client and the
 * handler. It reads the handler's config, clock and context.
 */
package scanning

import analytics.PostHogClient
import app.nativecrash.NativeCrashHandler
import app.nativecrash.ScanState
import crashdata.NativeCrashReader
import java.util.concurrent.Future

// One scan: waits for the opt-in task, records this process's clock offset, then captures the crashes.
class ScanTask(
    private val handler: NativeCrashHandler,
    private val consentFuture: Future<*>?,
    private val client: PostHogClient,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        try {
            // Blocking on the consent task first means an opt-out interval is closed and stored
            // before crashes are filtered against it.
            consentFuture?.get()
            handler.recordClockOffset()
            // The offset is the configured date minus the wall clock. In the handler test a
            // dateProvider 1000 ms ahead gives 1000.
            val nowOffset = handler.config.dateProvider.currentTimeMillis() - (handler.clock.invoke() as Number).toLong()
            handler.captureNativeCrashes(client, NativeCrashReader(handler.context), nowOffset)
        } catch (error: Throwable) {
            ScanState(0, handler, "scan").onFailure(error)
        }
    }
}
