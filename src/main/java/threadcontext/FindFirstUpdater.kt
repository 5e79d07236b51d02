/*
 * Fold step keeping the first ThreadContextElement it meets; later elements are ignored, so
 * folding yields the earliest one or null.
 */
package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

object FindFirstUpdater : Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> {
    override fun invoke(found: ThreadContextElement<*>?, element: CoroutineContext.Element): ThreadContextElement<*>? =
        found ?: (element as? ThreadContextElement<*>)
}
