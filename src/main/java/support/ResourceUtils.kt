package support

import java.io.Closeable

object ResourceUtils {
    // Closes [closeable]; an error from closing is thrown with [cause] attached to it as suppressed.
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        try {
            closeable?.close()
        } catch (closeError: Throwable) {
            cause?.let(closeError::addSuppressed)
            throw closeError
        }
    }
}
