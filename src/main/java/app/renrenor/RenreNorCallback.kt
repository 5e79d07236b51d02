/*
 * Handles three JS-to-Java calls chosen by kind: creating a Java object from a class name,
 * wrapping a JS function for use from any thread, and wrapping a V8 value in a holder. For an
 * interface, a dynamic proxy backed by the JS implementation is created. Otherwise a constructor
 * overload is picked for the converted arguments and run on the current thread, on an IO thread,
 * or on the UI thread through a promise. The synchronous paths return a numeric id under which the
 * new object is put into the bridge's reference table; the UI path returns the promise's JS
 * wrapper instead.
 */
package app.renrenor

import app.js.AnyThreadFunction
import app.js.Dispatcher
import app.js.ProxyFactory
import app.js.RenreNorProxy
import app.rx.convertArguments
import org.lormerex.autojspro.v8.api.util.V8ValueHolder
import org.lormerex.autojspro.v8.j2v8.JavaCallback
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import org.lormerex.autojspro.v8.util.V8Promise
import threading.parseDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.lang.reflect.Constructor
import java.lang.reflect.Proxy

class RenreNorCallback(
        val bridge: JavaBridge,
        val kind: Int
) : JavaCallback {

    override fun invoke(receiver: V8Object?, parameters: V8Array): Any? {
        when (kind) {
            ID_CREATE_JAVA_OBJECT -> {
                // The parameters are the class name, the argument array and the dispatcher name,
                // in that order.
                val type = parameters.getString(0)
                val clazz = Class.forName(type)
                val paramValues = parameters.getArray(1)
                val threadMode = parseDispatcher(parameters.getString(2))
                val result: Any
                // For an interface the first argument is the implementation. A JS object that
                // unwraps to a ProxyFactory is replaced by that factory and its handle closed;
                // otherwise the JS object itself backs the proxy.
                if (clazz.isInterface) {
                    val jsObject = paramValues.getObject(0)
                    var functionProxy: Any = jsObject
                    val unwrapped = bridge.unwrapValue(functionProxy)
                    if (unwrapped is ProxyFactory) {
                        jsObject.close()
                        functionProxy = unwrapped
                    }
                    val jsInterface = Proxy.newProxyInstance(
                        JavaBridge::class.java.classLoader,
                        arrayOf(clazz),
                        RenreNorProxy(bridge, functionProxy)
                    )

                    paramValues.close()
                    // The id is taken from the shared counter before storing, so each created
                    // object gets a fresh key.
                    val id = bridge.references.nextId.incrementAndGet()
                    bridge.references.objectsById.put(id, jsInterface)
                    result = id
                } else {
                    var args = with(bridge) { paramValues.toJavaArray() }
                    val ctor: Constructor<*>
                    try {
                        // Every public constructor becomes a candidate, and OverloadResolver picks
                        // one for the unwrapped arguments. The arguments are then converted to its
                        // parameter types.
                        ctor = clazz.constructors
                            .map { constructor: Constructor<*> ->
                                OverloadResolver.ConstructorCandidate(
                                    constructor
                                )
                            }
                            .let { candidate: List<OverloadResolver.Candidate<*>> ->
                                OverloadResolver.chooseOverload(args, candidate)
                            }.target as Constructor<*>
                        args = convertArguments(args, bridge, ctor.parameterTypes)
                    } catch (e: Throwable) {
                        // No constructor matched or a conversion failed: the handles are released
                        // as after a call.
                        bridge.releaseObjects(args, false)
                        paramValues.close()
                        throw e
                    }
                    // On the UI path, args and paramValues are handed to the coroutine and are not
                    // released here.
                    if (threadMode == Dispatcher.UI) {
                        // The object is created on the UI thread and delivered through the promise
                        val promise = V8Promise(bridge.runtime)
                        // The JS caller receives the promise's wrapper at once instead of an id.
                        result = bridge.toV8Object(promise)!!
                        bridge.runtime.launch(
                            block = { ObjectCreationCoroutine(bridge, promise, args, paramValues, ctor).run() }
                        )
                    } else {
                        try {
                            val obj = when (threadMode) {
                                Dispatcher.CURRENT -> ctor.newInstance(*args)
                                // The calling thread blocks until the constructor has run on the
                                // IO dispatcher.
                                Dispatcher.IO -> runBlocking(Dispatchers.IO) { ObjectInstanceCreator(ctor, args).invokeSuspend(Unit) }
                                else -> throw IllegalArgumentException("threadMode = $threadMode")
                            }
                            val id = bridge.references.nextId.incrementAndGet()
                            bridge.references.objectsById.put(id, obj)
                            result = id
                        } finally {
                            // Arguments and the parameter array are released whether construction
                            // succeeds or throws.
                            bridge.releaseObjects(args, false)
                            paramValues.close()
                        }
                    }

                }
                return result
            }
            ID_ANY_THREAD -> {
                // The parameters are the function and a wait flag, both passed to
                // AnyThreadFunction unchanged.
                val fn = parameters.get(0) as V8Object
                val wait = parameters.getBoolean(1)
                return bridge.toV8Object(AnyThreadFunction(fn, wait))
            }
            else -> {
                // Every other kind, including ID_VALUE_HOLDER, wraps the first parameter in a
                // V8ValueHolder.
                val value = parameters.get(0) as V8Value
                return bridge.toV8Object(V8ValueHolder(value))
            }
        }
    }

    /**
     * These values select the branch in invoke; JavaBridge registers one callback for each of
     * them.
     */
    companion object {
        const val ID_CREATE_JAVA_OBJECT = 0
        const val ID_ANY_THREAD = 1
        const val ID_VALUE_HOLDER = 2
    }
}
