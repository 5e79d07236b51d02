/*
 * Serves calls made on a Java interface proxy by handing them to a script-side implementation and
 * converting the answer. invoke answers equals, hashCode and toString itself, by identity. Any
 * other call has its arguments copied and goes to one of two places: to a ProxyFactory, or to the
 * V8 object on the runtime's dispatcher thread. returnValue then shapes the raw result to fit the
 * declared return type.
 */
package app.proxy

import app.js.PlutoV8Runtime
import app.js.ProxyFactory
import app.js.ProxyInvocation
import app.js.RenreNorProxy
import app.rx.convertValue
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * The handler of RenreNorProxy: a V8 implementation is called on the runtime thread (directly when
 * already there), a ProxyFactory through callOnRuntime. The JS result is converted to the return
 * type; Object's methods are answered by the proxy itself.
 */
abstract class ProxyBase : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // Every subclass instance must also be a RenreNorProxy, or this cast throws; impl and
        // renreNor come from it.
        val self = this as RenreNorProxy
        // equals is reference equality with the first argument, and hashCode is the identity hash.
        // toString lists the proxied interfaces, as in Proxy[a.B,c.D]@ followed by the identity
        // hash in hex.
        if (method.declaringClass == Any::class.java) {
            return when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> proxy.javaClass.interfaces.joinToString(",", "Proxy[", "]@") { it.name } +
                        Integer.toHexString(System.identityHashCode(proxy))
            }
        }
        // Copies the varargs array into the Array<Any?> the callees take. A call with no arguments
        // keeps null.
        val arguments: Array<Any?>? = args?.let { arrayOf(*it) }
        val impl = self.impl
        val result = if (impl is ProxyFactory) {
            impl.callOnRuntime(method.returnType, ProxyInvocation(self, method, arguments))
        } else {
            onRuntimeThread(self.renreNor.runtime) { self.invokeMethod(impl as V8Object, method, arguments) }
        }
        return returnValue(self, method.returnType, result)
    }

    /**
     * Runs block directly when the runtime has no RuntimeDispatcher or the caller is already on
     * its thread. Otherwise it blocks the caller until block has run in the runtime's context. The
     * direct path keeps the runtime thread from blocking itself while it waits for work queued to
     * it.
     */
    private fun onRuntimeThread(runtime: PlutoV8Runtime, block: () -> Any?): Any? {
        val dispatcher = runtime.coroutineContext[ContinuationInterceptor] as? PlutoV8Runtime.RuntimeDispatcher
        if (dispatcher == null || dispatcher.thread === Thread.currentThread()) return block()
        return runBlocking { withContext(runtime.coroutineContext) { block() } }
    }

    /**
     * A void method discards the result. A null result for a primitive return type becomes that
     * type's zero value, since a proxy cannot return null there.
     */
    private fun returnValue(self: RenreNorProxy, type: Class<*>, result: Any?): Any? {
        if (type == Void.TYPE) return null
        if (result == null) return if (type.isPrimitive) defaultOf(type) else null
        return convertValue(self.renreNor, type, result)
    }

    /**
     * boolean needs its own case because convertValue turns no number into a boolean. The other
     * primitives come from converting 0, e.g. 0L for long or 0.0f for float.
     */
    private fun defaultOf(type: Class<*>): Any = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Char::class.javaPrimitiveType -> Char.MIN_VALUE
        else -> convertValue((this as RenreNorProxy).renreNor, type, 0)!!
    }
}
