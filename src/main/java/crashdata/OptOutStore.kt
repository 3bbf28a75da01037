package crashdata

import android.content.Context
import intervals.OptOutInterval
import support.PrefsUtils

// The opt-out state of one store name, kept in the handler's preferences.
class OptOutStore(context: Context, @JvmField val storeName: String) {
    @JvmField
    val prefs = PrefsUtils.getPreferences(context)

    companion object {
        // Held by every read and write of the opt-out keys.
        @JvmField
        val LOCK = Any()

        @JvmStatic
        fun keysWithPrefix(prefix: String, all: Map<String, *>): ArrayList<String> = all.keys.filterTo(ArrayList()) { it.startsWith(prefix) }

        // Reads "start-end" intervals joined by ";".
        @JvmStatic
        fun parseIntervals(value: String?): List<OptOutInterval> = value.orEmpty().split(';').filter { it.isNotEmpty() }.map {
            OptOutInterval(it.substringBefore('-').toLong(), it.substringAfter('-').toLong())
        }
    }
}
