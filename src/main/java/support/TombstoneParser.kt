/*
 * Walks a protobuf tombstone with CodedInputStream through fields, which hands each tag to a
 * lambda that either reads or skips the value. A tag is the field number shifted left by 3, ORed
 * with the wire type: 0 for varints, 2 for length-delimited values. For example, 10 shl 3 or 2 is
 * 82. A field arriving with any other wire type falls to skipField. Nested messages are read as
 * byte arrays and walked again with their own tag tables.
 */
package support

import com.google.protobuf.CodedInputStream

// Reads the fields of Android's tombstone.proto that a crash report uses; all others are skipped.
object TombstoneParser {
    /**
     * Defaults stay in place when a field is absent: zero for numbers, "" for strings.
     */
    class Frame {
        var relPc = 0L
        var pc = 0L
        var functionName = ""
        var functionOffset = 0L
        var fileName = ""
        var buildId = ""
    }

    class CrashThread {
        var name = ""
        val frames = ArrayList<Frame>()
    }

    /**
     * tid names the crashing thread, which is looked up in threads by the map key, not by a field
     * inside the thread.
     */
    class Tombstone {
        var tid = 0
        var signalName: String? = null
        var codeName = ""
        var hasFaultAddress = false
        var faultAddress = 0L
        var abortMessage = ""
        val threads = HashMap<Int, CrashThread>()
    }

    // Throws on bytes that are not a tombstone: malformed protobuf, or no signal or crashing thread.
    @JvmStatic
    fun parse(bytes: ByteArray): Tombstone {
        val tombstone = Tombstone()
        fields(bytes) { tag, input ->
            when (tag) {
                6 shl 3 -> tombstone.tid = input.readUInt32()
                10 shl 3 or 2 -> {
                    // Setting "" first marks that a signal message was seen, even if it carries no
                    // name, which satisfies the check at the end.
                    tombstone.signalName = ""
                    fields(input.readByteArray()) { signalTag, signal ->
                        when (signalTag) {
                            2 shl 3 or 2 -> tombstone.signalName = signal.readString()
                            4 shl 3 or 2 -> tombstone.codeName = signal.readString()
                            8 shl 3 -> tombstone.hasFaultAddress = signal.readBool()
                            9 shl 3 -> tombstone.faultAddress = signal.readUInt64()
                            else -> signal.skipField(signalTag)
                        }
                    }
                }
                14 shl 3 or 2 -> tombstone.abortMessage = input.readString()
                16 shl 3 or 2 -> {
                    // An entry missing its key maps to 0, and one missing its value maps to an
                    // empty thread.
                    var key = 0
                    var thread = CrashThread()
                    fields(input.readByteArray()) { entryTag, entry ->
                        when (entryTag) {
                            1 shl 3 -> key = entry.readUInt32()
                            2 shl 3 or 2 -> thread = parseThread(entry.readByteArray())
                            else -> entry.skipField(entryTag)
                        }
                    }
                    // A repeated key overwrites the earlier thread.
                    tombstone.threads[key] = thread
                }
                else -> input.skipField(tag)
            }
        }
        // Throws IllegalArgumentException with this message, which callers catch to skip the
        // tombstone.
        require(tombstone.signalName != null && tombstone.tid in tombstone.threads) { "Not a tombstone: no signal or crashing thread." }
        return tombstone
    }

    /**
     * Keeps the name and frames in stream order and skips every other thread field.
     */
    private fun parseThread(bytes: ByteArray): CrashThread {
        val thread = CrashThread()
        fields(bytes) { tag, input ->
            when (tag) {
                2 shl 3 or 2 -> thread.name = input.readString()
                4 shl 3 or 2 -> {
                    val frame = Frame()
                    fields(input.readByteArray()) { frameTag, field ->
                        when (frameTag) {
                            1 shl 3 -> frame.relPc = field.readUInt64()
                            2 shl 3 -> frame.pc = field.readUInt64()
                            4 shl 3 or 2 -> frame.functionName = field.readString()
                            5 shl 3 -> frame.functionOffset = field.readUInt64()
                            6 shl 3 or 2 -> frame.fileName = field.readString()
                            8 shl 3 or 2 -> frame.buildId = field.readString()
                            else -> field.skipField(frameTag)
                        }
                    }
                    thread.frames.add(frame)
                }
                else -> input.skipField(tag)
            }
        }
        return thread
    }

    // Hands each field's tag to [field], which reads or skips its value.
    private fun fields(bytes: ByteArray, field: (Int, CodedInputStream) -> Unit) {
        // readTag returns 0 at the end of the input, which ends the loop. A malformed tag or value
        // throws out of parse.
        val input = CodedInputStream.newInstance(bytes)
        var tag = input.readTag()
        while (tag != 0) {
            field(tag, input)
            tag = input.readTag()
        }
    }
}
