package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Updates every thread context element and records it together with its previous state.
 */
object StateUpdater : Function2<ThreadState, CoroutineContext.Element, ThreadState> {
    override fun invoke(state: ThreadState, element: CoroutineContext.Element): ThreadState {
        if (element is ThreadContextElement<*>) {
            @Suppress("UNCHECKED_CAST")
            element as ThreadContextElement<Any?>
            // Slots fill in fold order, and the ThreadState arrays are sized by the count, so each
            // index is used exactly once. Restore walks them backwards.
            state.values[state.index] = element.updateThreadContext(state.context)
            state.elements[state.index++] = element
        }
        return state
    }
}
