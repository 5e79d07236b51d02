package com.pridavo.lormerex.v8

import android.util.SparseArray
import androidx.annotation.Keep
import app.annotation.JsHidden
import app.js.Dispatcher
import app.renrenor.JavaBridge
import app.renrenor.OverloadResolver
import app.renrenor.V8Helpers
import app.rx.convertArguments
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8Promise

/**
 * Java-Method interop.
 */
class RenreNorMethods(val runtime: JavaBridge) {

    inner class MethodGroup(val methods: MutableList<Method>, val parentId: Int?) {
        fun getAllMethods(): List<Method> {
            // Own methods come before the parent's, so overload candidates from this group are
            // listed first; if parentId has no entry, only this group's methods are used.
            return parentId?.let { methodGroups[it] }?.getAllMethods()?.let { methods + it } ?: methods
        }
    }

    val methodGroups = SparseArray<MethodGroup>()
    val overloadIds = HashMap<Class<*>, HashMap<String, Int>>()
    val nextId = AtomicInteger()


    fun callJavaMethod(
        jsThis: V8Object,
        methodId: Int,
        dispatcher: Dispatcher,
        args: V8Array,
    ): Any? {
        // An id with no registered group fails the call instead of returning undefined.
        val callInfos = methodGroups[methodId] ?: throw IllegalArgumentException("method not found: id = $methodId")
        val methods = callInfos.getAllMethods()

        val parameters = with(runtime) { args.toJavaArray() }

        val self = runtime.references.getReceiver(jsThis)

        // A single method skips overload resolution, so argument mismatches surface only when it
        // is invoked.
        val result = if (methods.size == 1) {
            val method = methods.single()
            invokeJavaMethod(jsThis, self, method, args, parameters, dispatcher)
        } else {
            val candidates = methods.map { OverloadResolver.MethodCandidate(it) }
            val match = OverloadResolver.chooseOverload(parameters, candidates)
            invokeJavaMethod(jsThis, self, match.target as Method, args, parameters, dispatcher)
        }
        return runtime.toV8Value(result)
    }

    fun invokeJavaMethod(
        jsThis: V8Object,
        self: Any?,
        method: Method,
        args: V8Array,
        parameters: Array<Any?>,
        dispatcher: Dispatcher,
    ): Any? {
        val parameterTypes = method.parameterTypes
        val parameters = parameters.convertArguments(runtime, parameterTypes)
        // A toString call with no receiver runs the JS toString of the converter target instead of
        // reflection, so args, parameters and jsThis are released here because cleanup is never reached.
        if (method.name == "toString" && self == null && !Modifier.isStatic(method.modifiers)) {
            args.close()
            runtime.releaseObjects(parameters)

            return runtime.converter.run {
                val arrayHandle = V8Helpers.createArray(runtime, jsThis)
                target.executeStringFunction("toString", arrayHandle).also { arrayHandle.release(); jsThis.close() }
            }
        }

        // Releases the converted parameters and closes args and jsThis once the call is done or
        // has failed; in async modes this runs after the method has returned or thrown.
        fun cleanup(result: Any?): Any? {
            runtime.releaseObjects(parameters)
            args.close()
            jsThis.close()

            // Since null is always returned by invokeMethod when calling a void method
            // we need to return the undefined value instead.
            return if (method.returnType == Void.TYPE) V8.getUndefined() else result
        }

        return when (dispatcher) {
            Dispatcher.CURRENT -> cleanup(
                runCatching { invokeMethod(method, self, *parameters) }.onFailure { cleanup(null) }.getOrThrow()
            )

            Dispatcher.UI_SYNC -> {
                // Blocks the calling thread until the method has run on Main; cleanup then runs
                // back on the calling thread.
                kotlinx.coroutines.runBlocking {
                    runCatching {
                        withContext(Dispatchers.Main.immediate) {
                            invokeMethod(
                                method,
                                self,
                                *parameters
                            )
                        }
                    }.onFailure { cleanup(null) }.getOrThrow().run(::cleanup)
                }
            }

            // These modes return a V8Promise at once, and callJavaMethod passes that promise to
            // toV8Value instead of the result.
            Dispatcher.UI -> callJavaMethodAsync(method, self, parameters, ::cleanup, Dispatchers.Main)
            Dispatcher.IO -> callJavaMethodAsync(method, self, parameters, ::cleanup, Dispatchers.IO)
            Dispatcher.COMPUTE -> callJavaMethodAsync(method, self, parameters, ::cleanup, Dispatchers.Default)
        }
    }

    fun callJavaMethodAsync(
            method: Method,
            self: Any?,
            parameters: Array<Any?>,
            lambda: (Any?) -> Any?,
            dispatcher: CoroutineDispatcher
    ): V8Promise {
        val promiseHandle = V8Promise(runtime.runtime)
        // After withContext the coroutine resumes in the runtime's scope, so resolve and reject
        // are called there and not on the worker dispatcher.
        runtime.runtime.launch {
            val result = kotlin.runCatching {
                withContext(dispatcher) {
                    invokeMethod(method, self, *parameters)
                }
            }

            result.onSuccess {
                promiseHandle.resolve(lambda(it))
            }.onFailure {
                lambda(null)
                promiseHandle.reject(it)
            }
        }
        return promiseHandle
    }

    fun isExposedMethod(m: Method, checkTypes: Boolean): Boolean {
        // Since there might exist a method of whose parameter type we get a missing dependency Throwable from when
        // calling getParameterTypes(), we need to exclude it manually.
        if (checkTypes) {
            try {
                // Reading these forces their classes to resolve, so a missing class throws here.
                m.parameterTypes
                m.returnType
            } catch (ex: Throwable) {
                return false
            }
        }
        // Method annotated with JsHidden; do not expose.
        if (m.getAnnotation(JsHidden::class.java) != null) return false
        // Only public methods are exposed.
        if (!Modifier.isPublic(m.modifiers)) return false
        val name = m.name
        // Skip synthetic and lambda methods.
        return !(name.contains("-") || name.startsWith("lambda") || name.contains("$"))
    }

    fun invokeMethod(m: Method, self: Any?, vararg parameters: Any?): Any? {
        try {
            // Any failure, including an InvocationTargetException from the method itself, is
            // wrapped with the method's signature in the message.
            return V8Helpers.accessibleMethod(m).invoke(self, * parameters)
        } catch (ex: Throwable) {
            throw CallJavaMethodException("Exception occurred while calling $m", ex)
        }
    }

    @Keep
    class CallJavaMethodException(message: String, cause: Throwable) : RuntimeException(message, cause)

    companion object {
        // Hidden Class#getDeclaredMethodsUnchecked(boolean), or null when unavailable.
        @JvmField
        val declaredMethodsUnchecked: Method? = try {
            Class::class.java.getDeclaredMethod("getDeclaredMethodsUnchecked", Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }
        } catch (e: Throwable) {
            null
        }
    }
}
