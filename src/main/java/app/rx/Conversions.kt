@file:JvmName("Conversions")

package app.rx

import app.js.ProxyFactory
import app.js.RenreNorProxy
import app.renrenor.ArgTypeNamer
import app.renrenor.JavaBridge
import java.lang.reflect.Proxy
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value

/**
 * A JS value (as V8 hands it over, or already unwrapped) as a Java value of [type]: numbers to
 * every primitive and box, one-char strings to char, arrays element by element, JS functions and
 * objects or ProxyFactory values to proxies of an interface. The caller keeps [value]'s handle: a
 * proxy holds a handle of its own.
 */
fun convertValue(bridge: JavaBridge, type: Class<*>, value: Any?): Any? {
    val v = when {
        value !is V8Value -> value
        value.isUndefined -> null
        value is V8Object -> bridge.unwrapValue(value)
        else -> value
    }
    if (v == null) {
        if (type.isPrimitive) throw IllegalArgumentException("null can not be converted to ${type.name}")
        return null
    }
    val boxed = type.kotlin.javaObjectType
    if (boxed.isInstance(v)) return v
    when (v) {
        is Number -> when (boxed) {
            Int::class.javaObjectType -> return v.toInt()
            Long::class.javaObjectType -> return v.toLong()
            Double::class.javaObjectType -> return v.toDouble()
            Float::class.javaObjectType -> return v.toFloat()
            Short::class.javaObjectType -> return v.toShort()
            Byte::class.javaObjectType -> return v.toByte()
            Char::class.javaObjectType -> return v.toInt().toChar()
            String::class.java -> return v.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong().toString() else it.toString() }
        }
        is String -> if (boxed == Char::class.javaObjectType && v.length == 1) return v[0]
        is Boolean -> if (type == String::class.java) return v.toString()
    }
    if (type.isArray && v.javaClass.isArray) {
        val length = java.lang.reflect.Array.getLength(v)
        val array = java.lang.reflect.Array.newInstance(type.componentType!!, length)
        for (i in 0 until length)
            java.lang.reflect.Array.set(array, i, convertOwned(bridge, type.componentType!!, java.lang.reflect.Array.get(v, i)))
        return array
    }
    if (type.isInterface) {
        if (v is V8Object) return newProxy(bridge, type, twin(bridge, v))
        if (v is ProxyFactory) return newProxy(bridge, type, v)
    }
    throw IllegalArgumentException("Cannot convert ${ArgTypeNamer.INSTANCE.invoke(v)} to ${type.name}")
}

/**
 * Arguments for a member with parameter [types]: each converted, and for a varargs-like last array
 * parameter the remaining arguments packed into one array. Handles replaced by a Java value are
 * closed; the result may be a new array.
 */
fun convertArguments(args: Array<Any?>, bridge: JavaBridge, types: Array<Class<*>>): Array<Any?> {
    val n = types.size
    val last = if (n > 0) types[n - 1] else null
    val pack = last != null && last.isArray && args.size >= n - 1 &&
            (args.size != n || !(args[n - 1] == null || args[n - 1]!!.javaClass.isArray || args[n - 1] is V8Array))
    if (!pack && args.size != n) return args
    val result = arrayOfNulls<Any?>(n)
    val fixed = if (pack) n - 1 else n
    for (i in 0 until fixed) result[i] = convertOwned(bridge, types[i], args[i])
    if (pack) {
        val component = last!!.componentType!!
        val rest = java.lang.reflect.Array.newInstance(component, args.size - fixed)
        for (i in fixed until args.size)
            java.lang.reflect.Array.set(rest, i - fixed, convertOwned(bridge, component, args[i]))
        result[fixed] = rest
    }
    return result
}

@JvmName("convertArgumentsOf")
fun Array<Any?>.convertArguments(bridge: JavaBridge, types: Array<Class<*>>): Array<Any?> =
    convertArguments(this, bridge, types)

private fun convertOwned(bridge: JavaBridge, type: Class<*>, value: Any?): Any? =
    convertValue(bridge, type, value).also { if (it !== value && value is V8Value) value.close() }

private fun newProxy(bridge: JavaBridge, type: Class<*>, impl: Any): Any =
    Proxy.newProxyInstance(JavaBridge::class.java.classLoader, arrayOf(type), RenreNorProxy(bridge, impl))

/** A second handle on the same JS object, owned by whoever keeps it. */
private fun twin(bridge: JavaBridge, obj: V8Object): V8Object {
    val array = V8Array(bridge.runtime)
    try {
        array.push(obj)
        return array.get(0) as V8Object
    } finally {
        array.release()
    }
}
