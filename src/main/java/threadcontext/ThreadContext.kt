/*
 * Saves and restores thread-local state for a context's ThreadContextElements, shaped by their
 * number: a sentinel for none, the element's own returned value for one, and a ThreadState of
 * elements and values for several.
 */
package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

val NO_THREAD_ELEMENTS = Sentinel("NO_THREAD_ELEMENTS")

val countAccumulator = CountAccumulator
val findFirstUpdater = FindFirstUpdater
val stateUpdater = StateUpdater

fun CoroutineContext.restoreThreadContext(oldState: Any) {
    if (oldState === NO_THREAD_ELEMENTS) return
    if (oldState is ThreadState) {
        // Restore in the reverse order of the update
        for (i in oldState.elements.indices.reversed()) {
            oldState.elements[i]!!.restoreThreadContext(this, oldState.values[i])
        }
    } else {
        // A value that is not a ThreadState came from a lone element, so the first element found
        // is the one that produced it.
        @Suppress("UNCHECKED_CAST")
        val element = fold(null, findFirstUpdater) as ThreadContextElement<Any?>
        element.restoreThreadContext(this, oldState)
    }
}

fun CoroutineContext.updateThreadContext(oldState0: Any?): Any? {
    // A null argument means counting now: folding from 0 yields 0, the single element itself, or a
    // count of two or more.
    val oldState = oldState0 ?: fold(0, countAccumulator)!!

    if (oldState == 0) return NO_THREAD_ELEMENTS
    return when (oldState) {
        is Int -> {
            fold(ThreadState(this, oldState), stateUpdater)
        }

        else -> {
            @Suppress("UNCHECKED_CAST")
            (oldState as ThreadContextElement<Any?>).updateThreadContext(this)
        }
    }
}
