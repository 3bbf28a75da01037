/*
 * Runs inside TimedTask with the clock reading taken at submission, and keeps two keys per store
 * name in the handler's preferences. One key is the open opt-out start. The other is the list of
 * closed intervals. Both are read and written under OptOutStore.LOCK.
 */
package callbacks

import app.nativecrash.NativeCrashHandler
import crashdata.OptOutStore
import intervals.OptOutInterval

// Kind 7 records when an opt-out began; kind 8 closes an open opt-out into a stored interval.
class ConsentTask(@JvmField val kind: Int) : (NativeCrashHandler, Long) -> Unit {
    override fun invoke(handler: NativeCrashHandler, time: Long) {
        val store = handler.optOutStore.value as OptOutStore
        val sinceKey = "optOutSince:" + store.storeName
        synchronized(OptOutStore.LOCK) {
            val prefs = store.prefs
            // The check keeps only the earliest start when a second opt-out arrives before the
            // opt-in.
            if (kind == 7 && !prefs.contains(sinceKey)) {
                prefs.edit().putLong(sinceKey, time).commit()
            } else if (kind == 8 && prefs.contains(sinceKey)) {
                val since = prefs.getLong(sinceKey, time)
                val intervalsKey = "optOutIntervals:" + store.storeName
                // Ordering by min and max keeps an interval valid if the clock moved back. For
                // example, since 5000 and time 3000 give 3000-5000.
                val intervals = OptOutStore.parseIntervals(prefs.getString(intervalsKey, null)) + OptOutInterval(minOf(since, time), maxOf(since, time))
                // The new list and the removal of the open start go into one commit.
                prefs.edit().putString(intervalsKey, intervals.joinToString(";", transform = ElementFormatter(5))).remove(sinceKey).commit()
            }
        }
    }
}
