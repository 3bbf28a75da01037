package sorting

import android.app.ApplicationExitInfo

// Kind 3 orders exit records by timestamp, oldest first.
class TimestampComparator(@JvmField val kind: Int) : Comparator<ApplicationExitInfo> {
    override fun compare(first: ApplicationExitInfo, second: ApplicationExitInfo): Int = first.timestamp.compareTo(second.timestamp)
}
