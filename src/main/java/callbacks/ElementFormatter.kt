package callbacks

import intervals.OptOutInterval

// Kind 5 writes an opt-out interval as "start-end", the form that OptOutStore.parseIntervals reads.
class ElementFormatter(@JvmField val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(element: Any?): CharSequence = (element as OptOutInterval).let { "${it.start}-${it.end}" }
}
