package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Counts the thread context elements of a context; when there is exactly one,
 * the result is that element itself.
 */
object CountAccumulator : Function2<Any?, CoroutineContext.Element, Any?> {
    override fun invoke(accumulator: Any?, element: CoroutineContext.Element): Any? {
        return if (element is ThreadContextElement<*>) {
            // The fold starts at 0. The first element replaces 0 with itself, the second turns it
            // into 1 + 1, and each later one adds one. For example: 0, element, 2, 3.
            val oldValue = (accumulator as? Int) ?: 1
            if (oldValue == 0) element else oldValue + 1
        } else {
            accumulator
        }
    }
}
