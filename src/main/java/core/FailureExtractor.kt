package core

object FailureExtractor {
    // The Throwable inside a failure value made by ResultUtils.failure, or null for any other value.
    @JvmStatic
    fun exceptionOf(value: Any?): Throwable? = (value as? Result<*>)?.exceptionOrNull()
}
