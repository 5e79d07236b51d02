package jsobject

import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * JS helpers the bridge calls from Java: objectGlobal is the JS Object constructor (for
 * defineProperty), target describes objects that stand for no Java object (toString).
 */
class V8PropertyDefiner(val runtime: V8) {
    val objectGlobal: V8Object = runtime.executeObjectScript("Object", "lormerex:internal/definer", 0)

    val target: V8Object = runtime.executeObjectScript(
        """({ toString(o) {
            const c = typeof o === 'function' ? o : o == null ? null : o.constructor;
            const name = c && c.${'$'}javaClassName;
            if (!name) return Object.prototype.toString.call(o);
            return (typeof o === 'function' ? '[JavaClass ' : '[JavaObject ') + name + ']';
        } })""", "lormerex:internal/definer", 0
    )

    /** The JS objects held here, released with the runtime. */
    val wrappers: Pair<V8Object, V8Object> get() = Pair(objectGlobal, target)
}
