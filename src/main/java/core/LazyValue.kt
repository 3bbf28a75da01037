package core

import app.common.ClockProvider

// The value of [provider], made once on first use.
class LazyValue<T>(provider: ClockProvider) {
    @Suppress("UNCHECKED_CAST")
    val value: T by lazy { provider.provide() as T }
}
