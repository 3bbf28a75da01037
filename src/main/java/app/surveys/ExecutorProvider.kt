package app.surveys

import app.common.ClockProvider
import java.util.concurrent.Executors

// Kind 4 makes the executor of one scan; kind 5 makes the executor of the consent tasks.
class ExecutorProvider(@JvmField val kind: Int) : ClockProvider {
    override fun provide(): Any? = when (kind) {
        4, 5 -> Executors.newSingleThreadExecutor()
        else -> null
    }
}
