package platform

import android.app.ActivityManager
import android.app.ApplicationExitInfo

object ActivityManagerCompat {
    // Every exit record that the system still holds for the package.
    @JvmStatic
    fun exitReasons(activityManager: ActivityManager, packageName: String): List<ApplicationExitInfo> =
        activityManager.getHistoricalProcessExitReasons(packageName, 0, 0)
}
