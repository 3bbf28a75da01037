package app.reply;

/** Stand-in for Flutter's method-call result: the answer sent back to the Dart side. */
public interface ReplyHandler {
    void reply(Object result);
}
