package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.nativecrash.NativeCrashHandler
import java.util.concurrent.ExecutorService

// Re-records the clock offset on the scan's executor when the wall clock is set.
class TimeChangeReceiver(private val executor: ExecutorService, private val handler: NativeCrashHandler) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        executor.submit { handler.recordClockOffset() }
    }
}
