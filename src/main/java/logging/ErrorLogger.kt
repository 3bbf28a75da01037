package logging

import analytics.PostHogContext

object ErrorLogger {
    @JvmStatic
    fun concat(first: String?, second: Any?): String = first + second

    @JvmStatic
    fun logFailure(message: String, error: Throwable, end: Char, logger: PostHogContext.Logger) {
        logger.log(message + error + end)
    }
}
