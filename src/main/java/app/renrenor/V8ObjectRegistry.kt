/*
 * Maps JS wrappers back to host objects by storing each wrapper's V8 handle in a hidden property
 * that lookup reads back, and also hands out numeric ids through store. referenceCounts counts, by
 * object identity, how often each host object has been tracked.
 */
package app.renrenor

import android.util.LongSparseArray
import android.util.SparseArray
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import jsobject.V8PropertyDefiner
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object

// Tracks Java objects handed to JavaScript, by V8 object handle or by numeric id.
class V8ObjectRegistry(v: V8) {
    @JvmField val objectsByHandle = LongSparseArray<Any?>()
    @JvmField val referenceCounts = IdentityHashMap<Any, Int>()
    @JvmField val objectsById = SparseArray<Any>()
    @JvmField val nextId = AtomicInteger()


    val definer = V8PropertyDefiner(v)

    /** The definer's JS objects, released with the runtime. */
    val wrappers get() = definer.wrappers

    fun track(result: V8Object, hostValue: Any){
        val objectHandle = result.objectHandle
        objectsByHandle.put(objectHandle, hostValue)
        // The handle is stored as a string, and lookup parses it back with toLong.
        result.add("\$java.object_id", objectHandle.toString())
        val properties = V8Object(definer.runtime)
        properties.add("enumerable", false)
        properties.add("configurable", false)
        properties.add("writable", true)
        val args: V8Array = V8Helpers.createArray(definer.runtime, result, "\$java.object_id", properties)
        // Redefining the key as non-enumerable and non-configurable hides it from enumeration and
        // stops it being deleted or redefined.
        val defined = definer.objectGlobal.executeObjectFunction(
            "defineProperty",
            args
        )
        defined?.release()
        properties.release()
        args.release()
        // The wrapper handle becomes weak, so V8 may collect it, but its objectsByHandle entry
        // stays in place.
        result.setWeak()
        // Tracking the same object twice, even through different wrappers, leaves a count of 2.
        val count = referenceCounts.getOrPut(hostValue){0}
        referenceCounts[hostValue] = count + 1
    }

    /**
     * Returns null for a JS object that never went through track.
     */
    fun lookup(value: V8Object): Any? {
        val objectHandle = value.get("\$java.object_id")
        if (objectHandle == V8.getUndefined()) {
            return null
        } else {
            return objectsByHandle.get((objectHandle as String).toLong())
        }
    }

    /** The Java object behind a JS wrapper, or null for a plain JS object (a static call's class). */
    fun getReceiver(value: V8Object): Any? = lookup(value)

    /**
     * It shares nextId with ObjectCreationCoroutine, so ids from both paths never collide.
     */
    fun store(value: Any): Int {
        return nextId.incrementAndGet().also {
            objectsById.put(it,value)
        }
    }

}
