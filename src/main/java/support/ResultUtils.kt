package support

object ResultUtils {
    // A failure value that FailureExtractor.exceptionOf unwraps.
    @JvmStatic
    fun failure(error: Throwable): Any = Result.failure<Any?>(error)
}
