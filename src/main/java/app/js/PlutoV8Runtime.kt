/*
 * Extends the V8 runtime to act as a coroutine scope, whose dispatcher posts blocks onto the
 * runtime, and as its own reference handler. Construction binds the runtime to the calling
 * thread's currentRuntime slot and fails if one is already bound there. Every created handle
 * records a description and a trimmed stack, so that release can report leftover objects. Java
 * objects exposed to scripts are counted per handle in javaRefs, and releaseHandle closes or
 * releases each one when its last handle goes. This happens both when a weak reference is released
 * and during release.
 */
package app.js

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import app.renrenor.JavaBridge
import app.renrenor.V8ObjectRegistry
import java.io.Closeable
import java.util.HashSet
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import org.lormerex.autojspro.v8.j2v8.ReferenceHandler
import org.lormerex.autojspro.v8.j2v8.Releasable

@Suppress("FunctionName", "mayBeConst")
class PlutoV8Runtime(glo: String, args: String, arr: Array<String>) : V8(glo, args, arr),
    ReferenceHandler, CoroutineScope {

    /**
     * The Job lets close() cancel every coroutine launched in this scope.
     */
    override val coroutineContext: CoroutineContext = RuntimeDispatcher(this) + Job()

    @JvmField val javaRefs = V8ObjectRegistry(this)
    @JvmField val converter: JavaBridge
    /**
     * Keyed by objectHandle, this is filled in v8HandleCreated, trimmed by dispose and setWeak,
     * and read by release for its leak report.
     */
    private val debugInfoByHandle: MutableMap<Long, ObjectDebugInfo> = mutableMapOf()

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmField val handleIds = HandleRegistry()

    @JvmField val handler = MainThreadHandler(this)
    val executor = Executor { command -> post(command) }

    companion object {
        @JvmField
        val currentRuntime = ThreadLocal<PlutoV8Runtime?>()
    }

    init {
        addReferenceHandler(this)
        converter = JavaBridge(this)
        // This throws IllegalStateException if the thread already holds a runtime, so each thread
        // binds at most one at a time.
        check(currentRuntime.get() == null)
        currentRuntime.set(this)
    }

    override fun v8HandleCreated(value: V8Value) {
        val stackTrace = Thread.currentThread().stackTrace
        // The first five entries of the captured trace are skipped.
        val stack = stackTrace.sliceArray(5 until stackTrace.size).contentToString()
        debugInfoByHandle[value.objectHandle] = ObjectDebugInfo(value.toString(), stack)
    }

    override fun v8HandleDisposed(value: V8Value) {
        debugInfoByHandle.remove(value.objectHandle)
    }

    override fun acquireLock(i: Long) {}

    override fun releaseLock(i: Long) {}

    override fun setWeak(i1: Long, i2: Long) {
        super.setWeak(i1, i2)
        // Weak handles are dropped from the debug map so they are not reported as leaks.
        debugInfoByHandle.remove(i2)
    }

    /**
     * Unknown handles are ignored. Counts decrement, so 2 becomes 1 and is stored, while 1 removes
     * the entry and frees the object. If an object has no count entry, only its handle mapping is
     * removed.
     */
    fun releaseHandle(handle: Long) {
        if (javaRefs.objectsByHandle.get(handle) != null) {
            val obj = javaRefs.objectsByHandle.get(handle)
            javaRefs.objectsByHandle.remove(handle)
            if (obj != null) {
                val count = javaRefs.referenceCounts[obj]
                if (count != null) {
                    val remaining = count - 1
                    if (remaining > 0) {
                        javaRefs.referenceCounts[obj] = remaining
                    } else {
                        // Last reference is gone, free the Java object
                        javaRefs.referenceCounts.remove(obj)
                        // Failures from close or release are swallowed so that the bookkeeping
                        // above stays complete.
                        runCatching {
                            if (obj is Closeable) {
                                obj.close()
                            } else if (obj is Releasable) {
                                obj.release()
                            }
                        }
                    }
                }
            }
        }
    }

    fun addValue(key: String, value: Any?) {
        // Long and Float are both stored as doubles, while Byte and Short are widened to Int.
        when (value) {
            null      -> addNull(key)
            V8.getUndefined() -> addUndefined(key)
            is Boolean -> add(key, value)
            is Byte    -> add(key, value.toInt())
            is Short   -> add(key, value.toInt())
            is Int     -> add(key, value)
            is Long    -> add(key, value.toDouble())
            is Float   -> add(key, value.toDouble())
            is Double  -> add(key, value)
            is String  -> add(key, value)
            else       -> {
                // The handle is released after add, including a V8Value passed in by the caller,
                // which therefore must not be used afterward.
                val v8Value = if (value is V8Value) value else converter.toV8Object(value) as V8Value
                add(key, v8Value)
                v8Value.release()
            }
        }
    }

    /**
     * Wrappers are freed first, then each weak reference through releaseHandle, then the thread
     * binding and the base runtime. The leak report is printed last.
     */
    override fun release(reportLeaks: Boolean) {
        converter.scriptObject.release()
        converter.wrappers.first.release()
        converter.wrappers.second.release()
        javaRefs.wrappers.first.release()
        javaRefs.wrappers.second.release()
        v8WeakReferences.forEach { (id, objRef) ->
            releaseHandle(id)
            try {
                objRef.release()
            } catch (e: Exception) {
            }
        }
        // The slot is cleared only when this runtime is the one bound to the calling thread.
        if (currentRuntime.get() == this) {
            currentRuntime.set(null)
        }
        try {
            super.release(reportLeaks)
        } catch (e: IllegalStateException) {
            val message = e.message
            Log.e("PlutoV8", message ?: e.toString())
        }
        if (reportLeaks) {
            val count = debugInfoByHandle.size
            if (count > 0) {
                Log.e("PlutoV8", "$count Object(s) still exist in runtime")
                for ((index, info) in debugInfoByHandle.values.withIndex()) {
                    Log.e("PlutoV8", info.toString())
                    // The break comes after printing index 10, so at most 11 entries are logged.
                    if (index >= 10) break
                }
            }
            if (javaRefs.objectsByHandle.size() > 0) {
                Log.e("PlutoV8", "${javaRefs.objectsByHandle.size()} Java Object(s) still exist in runtime")
            }
        }
    }

    override fun close() {
        super.close()
        cancel()
    }

    /**
     * The Java side is freed first, then the weak entry is removed and marked released, and only
     * if it is still present.
     */
    override fun weakReferenceReleased(handle: Long) {
        releaseHandle(handle)
        val value = v8WeakReferences[handle]
        if (value != null) {
            v8WeakReferences.remove(handle)
            value.markReleased()
        }
    }

    class RuntimeDispatcher(val runtime: PlutoV8Runtime) : CoroutineDispatcher() {
        /**
         * This captures the thread that creates the runtime, because coroutineContext is built
         * during construction.
         */
        val thread: Thread = Thread.currentThread()

        override fun dispatch(context: CoroutineContext, block: Runnable) {
            runtime.post(block, true)
        }

        /**
         * On the runtime's own thread, blocks run inline, so a waiting call made there does not
         * post and block on itself.
         */
        override fun isDispatchNeeded(context: CoroutineContext): Boolean =
            Thread.currentThread() !== thread
    }

    // Forwards messages to the runtime's own thread instead of the main looper
    class MainThreadHandler(val runtime: PlutoV8Runtime) : Handler(Looper.getMainLooper()) {
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            // A past deadline is clamped to zero. For example, a target of now − 5 ms posts with
            // no delay.
            val delay = (uptimeMillis - SystemClock.uptimeMillis()).coerceAtLeast(0L)
            return runtime.postDelayed({ dispatchMessage(msg) }, delay, false)
        }
    }

    class ObjectDebugInfo(val description: String, val stack: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ObjectDebugInfo) return false

            if (description != other.description) return false
            if (stack != other.stack) return false

            return true
        }

        override fun hashCode(): Int {
            // The hash combines both fields that equals compares, which keeps the two consistent.
            return 31 * description.hashCode() + stack.hashCode()
        }

        override fun toString(): String {
            return "ObjectDebugInfo(obj=$description, stack=$stack)"
        }
    }

    inner class HandleRegistry {
        @JvmField val runtime: PlutoV8Runtime = this@PlutoV8Runtime

        @JvmField var nextId = 1

        /**
         * Volatile makes writes visible to other threads without locking.
         */
        @Volatile
        @JvmField var lastId: Int? = null

        @JvmField val pendingIds = HashSet<Int>()
    }
}
