/*
 * Connects Java objects to a V8 runtime. It runs a bundled JS helper script, registers Java
 * callbacks on the object that script yields, and converts values in both directions. A Java
 * object that is not primitive or boxed gets its class registered with the ClassRegistry. It is
 * then either tracked against a JS object built by the script's _construct function, or stored in
 * the reference table and wrapped with its class name. Incoming JS values are unwrapped to the
 * Java objects they stand for. V8 handles replaced during conversion or passed in for writes are
 * closed here, so callers must not reuse them.
 */
package app.renrenor

import app.js.PlutoV8Runtime
import app.js.ProxyFactory
import app.js.RenreNorProxy
import app.renrenor.V8Helpers.createArray
import app.renrenor.V8Helpers.isPrimitiveOrBoxed
import app.rx.convertValue
import com.pridavo.lormerex.core.console.SetFieldCallback
import com.pridavo.pio.PFiles
import contextutil.AppHolder
import jsobject.V8PropertyDefiner
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import java.lang.reflect.Proxy

@Suppress("unused")
class JavaBridge(@JvmField val runtime: PlutoV8Runtime) {

    companion object {

        /**
         * Read from the app assets once and shared by every bridge; each bridge still executes it
         * in its own runtime.
         */
        private val scriptSource: String by lazy {
            PFiles.readAsset(AppHolder.instance.getContext().assets, "v8/renrenor.js")
        }

    }

    /**
     * The object the helper script evaluates to; the callbacks in the init block are registered on
     * it.
     */
    @JvmField val scriptObject: V8Object =
        runtime.executeObjectScript(scriptSource, "lormerex:internal/renrenor", 0)

    val converter = V8PropertyDefiner(
        runtime
    )

    @JvmField val references = runtime.javaRefs

    /** The definer's JS objects, released with the runtime. */
    val wrappers get() = converter.wrappers

    val reflector = ClassRegistry(this)

    /**
     * Property initialisers run in declaration order before this block, so scriptObject and
     * reflector already exist when the callbacks are attached.
     */
    init {
        scriptObject.registerJavaMethod(
            RenreNorReflectionCallback(reflector, 0),
            "getClassInfo"
        )

        reflector.javaMethods.runtime.scriptObject.registerJavaMethod(
            RenreNorReflectionCallback(reflector.javaMethods, 2),
            "__callMethod"
        )
        reflector.javaFields.runtime.scriptObject.run {
            registerJavaMethod(
                RenreNorReflectionCallback(reflector.javaFields, 1),
                "getField"
            )
            registerJavaMethod(
                SetFieldCallback(reflector.javaFields),
                "setField"
            )
        }

        scriptObject.registerJavaMethod(
            RenreNorCallback(this, RenreNorCallback.ID_CREATE_JAVA_OBJECT),
            "__createJavaObject"
        )

        scriptObject.registerJavaMethod(
            JavaBridgeCallback(this, 0),
            "__makeReference"
        )

        scriptObject.registerJavaMethod(
            RenreNorCallback(this, RenreNorCallback.ID_ANY_THREAD),
            "__anyThreadWrapper"
        )

        scriptObject.registerJavaMethod(
            RenreNorCallback(this, RenreNorCallback.ID_VALUE_HOLDER),
            "__createValueHolder"
        )

        scriptObject.registerJavaMethod(
            JavaBridgeCallback(this, 1),
            "__setArrayElement"
        )
    }

    // V8 values replaced by their Java counterparts are closed while converting
    fun V8Array.toJavaArray(
        range: IntRange = 0 until length()
    ): Array<Any?> {
        // The size comes from the range ends, so the default 0 until length() copies every
        // element. For an empty array the range is 0..-1 and the size is 0.
        return Array(range.last - range.first + 1) {
            val value = this[range.first + it]
            val unwrapped = unwrapValue(value)
            // Only replaced handles are closed. A value returned unchanged is still in use as the
            // element itself.
            if (value !== unwrapped && value is V8Value) value.close()
            unwrapped
        }
    }

    @Suppress("DEPRECATION")
    fun wrapValue(javaClassName: String?, value: Any?): V8Object {
        val result = V8Object(runtime)

        when (value) {
            null -> result.addNull("value")
            // Undefined is matched by equality with the shared undefined value before any type
            // check.
            V8.getUndefined() -> result.addUndefined("value")
            is Boolean -> result.add("value", value)
            is Byte -> result.add("value", value.toInt())
            is Short -> result.add("value", value.toInt())
            is Int -> result.add("value", value)
            is Long -> result.add("value", value.toDouble())
            is Float -> result.add("value", value.toDouble())
            is Double -> result.add("value", value)
            is String -> result.add("value", value)
            is V8Value -> result.add("value", value)
            else -> throw IllegalArgumentException(value.toString())
        }

        // The javaClass key is always present, either null or the class name, next to value.
        if (javaClassName == null)
            result.addNull("javaClass")
        else
            result.add("javaClass", javaClassName)

        return result
    }

    /**
     * Closes every V8 handle in the array, recursing into nested arrays. Nulls and plain Java
     * objects are left alone.
     */
    fun releaseObjects(javaArray: Array<*>, includingProxyObjects: Boolean = false): Unit =
        javaArray.forEach { value ->
            if (value == null) {
                return@forEach
            }
            if (value is V8Value) {
                value.close()
                return@forEach
            }

            // Proxies are handled only when includingProxyObjects is set, and each is expected to
            // carry a RenreNorProxy handler.
            if (Proxy.isProxyClass(value.javaClass) && includingProxyObjects) {
                val disposable = (Proxy.getInvocationHandler(value) as RenreNorProxy).impl
                if (disposable is V8Value) disposable.close()
                else if (disposable is ProxyFactory) {
                }
                return@forEach
            }

            if (value is Array<*>) {
                releaseObjects(value, includingProxyObjects)
            }
        }

    /**
     * A Long becomes a double, and primitives, boxed values and V8 values pass through. Anything
     * else becomes a JS object built by the script's _construct from the class name and tracked
     * against the Java value.
     */
    fun toV8Object(value: Any): Any? {
        val clazz = value.javaClass

        return when {
            value is Long -> value.toDouble()

            value is V8Value || isPrimitiveOrBoxed(value) -> value

            else -> {
                reflector.register(clazz)
                val args = createArray(runtime, clazz.name)
                // The argument array is released on both paths. A failure while releasing after an
                // error is swallowed so the original exception propagates.
                val result = try {
                    scriptObject.executeObjectFunction("_construct", args)
                } catch (e: Throwable) {
                    try {
                        args.release()
                    } catch (ignored: Throwable) {
                        // the original exception is rethrown below
                    }
                    throw e
                }
                args.release()
                // A null result from the script is returned without tracking.
                if (result == null) result
                else {
                    references.track(result, value)
                    result
                }
            }
        }
    }

    /** Java to JS for values settled by a V8Promise: primitives stay, Java objects get a wrapper. */
    fun convert(value: Any?): Any? = if (value == null) null else toV8Object(value)

    /**
     * Every result is a wrapper object with value and javaClass keys. Only non-primitive objects
     * get a class name, and their value is whatever the reference table's store returns.
     */
    fun toV8Value(value: Any?): V8Value {
        val clazz = value?.javaClass
        return if (value == null || value is V8Value || isPrimitiveOrBoxed(value))
            wrapValue(null, value)
        else {
            reflector.register(clazz as Class<*>)
            wrapValue(clazz.name, references.store(value))
        }
    }

    /**
     * Writes into a Java array held in the reference table, converting value to the array's
     * component type. An untracked object or a non-array throws IllegalArgumentException.
     */
    fun setArrayElement(obj: V8Object, index: Int, value: Any?) {
        val native =
            references.lookup(obj) ?: throw IllegalArgumentException("not a java object: $obj")

        val clazz = native.javaClass
        if (!clazz.isArray) throw IllegalArgumentException("not a java array: $native")

        val elementType = clazz.componentType!!
        try {
            // An out-of-range index makes Array.set throw, and the finally block still closes the
            // handle.
            java.lang.reflect.Array.set(native, index, convertValue(this, elementType, value))
        } finally {
            // The caller's handle is closed, even when the write fails, and must not be used again.
            if (value is V8Value) value.close()
        }
    }

    /**
     * Arrays are converted element by element, and undefined becomes null. A V8Object known to the
     * reference table yields its Java object; an unknown one is returned as the same handle.
     */
    fun unwrapValue(value: Any?): Any? = run {
        when (value) {
            null -> null
            is V8Array -> value.toJavaArray()
            is V8Object -> {
                if (value.isUndefined) null
                else references.lookup(value) ?: value
            }
            else -> value
        }
    }

    /**
     * Nulls stay null. Every other element goes through toV8Object, so Java objects become tracked
     * JS wrappers.
     */
    fun toV8Array(array: Array<*>): V8Array = V8Array(runtime).also { arr ->
        array.forEach { value ->
            arr.push(if (value == null) null else toV8Object(value))
        }
    }

}
