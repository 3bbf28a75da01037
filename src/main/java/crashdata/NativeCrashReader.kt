/*
 * Stores one comma-joined "pid:offset" string in the handler's preferences, with the newest
 * entries last. It also maps a parsed tombstone to $exception properties. Only a reader made with
 * a context can record or read offsets, because both calls dereference the context. The dirs form
 * feeds only the in_app flag of each frame.
 */
package crashdata

import android.content.Context
import core.PidEntry
import support.PrefsUtils
import support.TombstoneParser

// Made with a context, it keeps the clock offsets of recent processes; made with the app's dirs, it
// turns a parsed tombstone into exception properties.
class NativeCrashReader private constructor(private val context: Context?, private val dirs: List<String?>) {
    constructor(context: Context) : this(context, emptyList())

    constructor(dirs: List<String?>) : this(null, dirs)

    // Keeps the newest 20 entries, oldest first.
    fun recordOffset(offset: Long, pid: Int) {
        // With 20 stored entries, adding one drops the oldest, so at most 20 remain.
        val entries = (offsets() + PidEntry(pid, offset)).takeLast(20)
        // commit writes synchronously, so a reader made right afterwards sees the entry.
        PrefsUtils.getPreferences(context!!).edit().putString(OFFSETS, entries.joinToString(",") { "${it.pid}:${it.offset}" }).commit()
    }

    /**
     * An absent value splits into one empty piece, which the filter removes and leaves an empty
     * list.
     */
    fun offsets(): List<PidEntry> = PrefsUtils.getPreferences(context!!).getString(OFFSETS, null).orEmpty().split(',').filter { it.isNotEmpty() }.map {
        PidEntry(it.substringBefore(':').toInt(), it.substringAfter(':').toLong())
    }

    fun buildProperties(tombstone: TombstoneParser.Tombstone): LinkedHashMap<String, Any?> {
        // getValue throws if the crashing thread is missing; TombstoneParser.parse already
        // requires it.
        val thread = tombstone.threads.getValue(tombstone.tid)
        // With a fault address, the message reads like "SEGV_MAPERR at 0xdead".
        val faultMessage = if (tombstone.hasFaultAddress) "${tombstone.codeName} at 0x${java.lang.Long.toHexString(tombstone.faultAddress)}" else tombstone.codeName
        return linkedMapOf(
            "\$exception_level" to "fatal",
            "\$exception_type" to tombstone.signalName,
            "\$exception_message" to tombstone.abortMessage.ifEmpty { faultMessage },
            "\$exception_thread" to thread.name,
            "\$exception_frames" to thread.frames.map { frame ->
                linkedMapOf(
                    "function" to frame.functionName,
                    "function_offset" to frame.functionOffset,
                    "file" to frame.fileName,
                    "build_id" to frame.buildId,
                    "pc" to frame.pc,
                    "rel_pc" to frame.relPc,
                    "in_app" to dirs.any { it != null && frame.fileName.startsWith(it) },
                )
            },
        )
    }

    private companion object {
        const val OFFSETS = "clockOffsets"
    }
}
