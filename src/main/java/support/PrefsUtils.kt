package support

import android.content.Context
import android.content.SharedPreferences

object PrefsUtils {
    // The one preferences file that holds all of the native crash handler's state.
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences = context.getSharedPreferences("native_crash_handler", Context.MODE_PRIVATE)
}
