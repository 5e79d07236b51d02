/*
 * Dispatches named events to one listener, either at once on the caller's thread or as a coroutine
 * launched in a scope. An event is synchronous when allSync is set or syncMap maps its name to
 * true. Both paths print any throwable and pass it to errorHandler. A synchronous call whose
 * listener returns true yields the event's result and a flag that stays true unless the listener
 * marked the event consumed. Every other outcome returns the shared DEFAULT_RESULT.
 */
package com.pridavo.event

import androidx.annotation.Keep
import eventhost.EventHost
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CoroutineSyncEventHost(private val scope: CoroutineScope, private val listener: (Event) -> Boolean) : EventHost {
    var allSync = false

    var errorHandler: ((Throwable) -> Unit)? = null

    private val syncMap = ConcurrentHashMap<String, Boolean>()

    fun emitInScope(name: String, scope: CoroutineScope, vararg args: Any?): EventHost.EmitResult<Any?> {
        // A name with no syncMap entry is asynchronous unless allSync is set: with allSync false
        // and no entry for "click", sync is false.
        val sync = if (allSync) true else syncMap[name] ?: false
        val event = Event(sync = sync, arguments = args, name = name)
        if (!sync) {
            // The coroutine runs in the scope passed in, which may differ from the constructor's,
            // and the caller gets DEFAULT_RESULT at once, so anything the listener sets on the
            // event is never returned.
            scope.launch {
                try {
                    listener(event)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    errorHandler?.invoke(e)
                }
            }
            return DEFAULT_RESULT
        }
        try {
            if (!listener(event)) {
                return DEFAULT_RESULT
            }
        } catch (e: Throwable) {
            // As on the async path, a throwable is printed and passed to errorHandler.
            e.printStackTrace()
            errorHandler?.invoke(e)
            return DEFAULT_RESULT
        }
        // A listener that sets result = 5 and consumed = true and returns true gives EmitResult(5,
        // false).
        return EventHost.EmitResult(event.result, !event.consumed)
    }

    /**
     * Asynchronous events emitted this way run in the constructor's scope, and the result is cast
     * unchecked to the caller's T.
     */
    override fun <T> emitEvent(event: String, vararg args: Any?): EventHost.EmitResult<T>? =
        emitInScope(event, scope, *args) as EventHost.EmitResult<T>?

    @Keep
    data class Event(
        val arguments: Array<out Any?>,
        val name: String,
        val sync: Boolean,
        var consumed: Boolean = false,
        var result: Any? = null
    ) {
        // Arrays in a data class compare by reference, so arguments is compared by content here.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Event

            if (!arguments.contentEquals(other.arguments)) return false
            if (name != other.name) return false
            if (sync != other.sync) return false
            if (consumed != other.consumed) return false
            if (result != other.result) return false

            return true
        }

        // Uses the same fields as equals, with arguments hashed by content, so events that are
        // equal also hash equal.
        override fun hashCode(): Int {
            var hash = arguments.contentHashCode()
            hash = 31 * hash + name.hashCode()
            hash = 31 * hash + sync.hashCode()
            hash = 31 * hash + consumed.hashCode()
            hash = 31 * hash + (result?.hashCode() ?: 0)
            return hash
        }
    }

    companion object {

        /**
         * Shared by every emit that has no result to return: a null result with the second flag
         * true.
         */
        val DEFAULT_RESULT = EventHost.EmitResult<Any?>(null, true)
    }

}
