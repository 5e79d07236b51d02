@file:JvmName("Callbacks")

package jsconvert

import app.js.Dispatcher
import org.lormerex.autojspro.v8.j2v8.V8Value
import threading.parseDispatcher

/** A dispatcher label from a script; null or undefined mean the current (runtime) thread. */
fun Any?.asCallback(): Dispatcher = when {
    this == null || (this is V8Value && isUndefined) -> Dispatcher.CURRENT
    this is String -> parseDispatcher(this)
    else -> throw IllegalArgumentException("not a dispatcher label: $this")
}
