package app.surveys

import java.util.concurrent.Executors

// Kind 4 makes the executor of one scan; kind 5 makes the executor of the consent tasks.
class ExecutorProvider(@JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        4, 5 -> Executors.newSingleThreadExecutor()
        else -> null
    }
}
