package app.messaging

import app.reply.ReplyHandler

/** Stand-in for Flutter's method channel: it keeps each call made on it instead of sending it to Dart. */
class PluginChannel {
    val calls = ArrayList<List<Any?>>()

    fun invokeMethod(method: String, arguments: Any?, callback: ReplyHandler?) {
        calls.add(listOf(method, arguments, callback))
    }
}
