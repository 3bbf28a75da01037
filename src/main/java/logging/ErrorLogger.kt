/*
 * Logs message, error and end as one line.
 */
package logging

import analytics.PostHogContext

object ErrorLogger {
    @JvmStatic
    fun logFailure(message: String, error: Throwable, end: Char, logger: PostHogContext.Logger) {
        logger.log(message + error + end)
    }
}
