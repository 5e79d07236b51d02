/*
 * Wraps a V8 function object so that it can be called from any thread. The constructor keeps the
 * runtime only through a weak reference and adds a weak reference to the object holder in the
 * runtime's weakCallbacks list. On every 256th construction, that list is compacted first. When
 * wait is set, callOnRuntime blocks the caller while the callback runs in the runtime's coroutine
 * context and returns its result. Otherwise it queues the callback and returns a default value for
 * the requested type.
 */
package app.js

import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Object

class AnyThreadFunction(
    target: V8Object,
    private val wait: Boolean
) : ProxyFactory {

    @Suppress("UNCHECKED_CAST")
    private val objectHolder = Ref(target)
    /**
     * Because this is weak, the wrapper does not keep the runtime alive; once it is cleared, every
     * call returns only defaultValue.
     */
    private val runtimeRef: WeakReference<PlutoJS>

    init {
        val runtime = PlutoJS.current.get()!!
        runtimeRef = WeakReference(runtime)
        runtime.runtime.checkThread()
        val count = ++runtime.taskCount
        // Pruning runs only when taskCount is a multiple of 256. For example, 512 prunes and 513
        // does not.
        if (count % 256 == 0) {
            runtime.weakCallbacks.apply {
                var end = size
                var current = 0
                // A cleared entry is swapped to the shrinking tail and current stays put, so the
                // swapped-in entry is checked next. For example, [live, cleared, live] becomes
                // [live, live | cleared].
                while (current < end) {
                    val value = this[current]
                    if (value.get() == null) {
                        end--
                        this[current] = this[end]
                        this[end] = value
                    } else {
                        current++
                    }
                }

                // Drop the cleared references collected at the tail.
                if (end < size) subList(end, size).clear()
            }
        }
        // The new holder is added after pruning, so it is never examined in the pass that ran
        // before it.
        runtime.weakCallbacks.add(WeakReference(objectHolder))
    }

    override fun callOnRuntime(returnType: Class<*>, callback: V8Object.() -> Any?): Any? {
        val runtime = runtimeRef.get()?.runtime ?: return defaultValue(returnType)
        // When wait is true the caller blocks until the callback runs on the runtime and gets its
        // result back.
        if (wait) {
            return runBlocking {
                withContext(runtime.coroutineContext) {
                    objectHolder.value.callback()
                }
            }
        }

        // The callback is fire-and-forget, and it is skipped if the runtime has been released by
        // the time it runs.
        runtime.launch {
            if (!runtime.isReleased) {
                objectHolder.value.callback()
            }
        }

        return defaultValue(returnType)
    }

    /**
     * Returns null for reference types and the zero of each primitive, so callers expecting a
     * primitive never get null unboxed.
     */
    private fun defaultValue(returnType: Class<*>): Any? {
        if (!returnType.isPrimitive) {
            return null
        }

        return when (returnType) {
            Boolean::class.javaPrimitiveType -> false
            Byte::class.javaPrimitiveType -> 0.toByte()
            Char::class.javaPrimitiveType -> Char.MIN_VALUE
            Short::class.javaPrimitiveType -> 0.toShort()
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0.0F
            Double::class.javaPrimitiveType -> 0.0
            else -> null
        }
    }

    override fun toString(): String {
        return "[Wrapped Function]"
    }
}
