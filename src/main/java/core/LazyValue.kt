package core

// The value of [provider], made once on first use.
class LazyValue<T>(provider: () -> Any?) {
    @Suppress("UNCHECKED_CAST")
    val value: T by lazy { provider() as T }
}
