/*
 * Calls a reflective constructor on the main dispatcher, stores the new object under a fresh
 * numeric id in the bridge's registry, and settles the JS promise with that id or with the thrown
 * error; both paths release the argument objects and close the V8 array.
 */
package app.renrenor

import java.lang.reflect.Constructor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.util.V8Promise

class ObjectCreationCoroutine(
    private val scope: JavaBridge,
    private val promise: V8Promise,
    private val args: Array<Any?>,
    private val array: V8Array,
    private val constructor: Constructor<*>
) {
    suspend fun run(){
        val registry = scope.references
        val id = try {
            // the constructor runs on the main thread
            val result = withContext(Dispatchers.Main) {
                constructor.newInstance(*args.copyOf())
            }
            // The counter starts at zero and is incremented first, so the first id handed out is
            // 1.
            val id = registry.nextId.incrementAndGet()
            registry.objectsById.put(id, result)
            id
        } catch (e: Throwable) {
            // The finally block still releases the arguments and the array if reject throws, and
            // the return skips resolve.
            try {
                promise.reject(e)
                return
            } finally {
                scope.releaseObjects(args)
                array.close()
            }
        }
        scope.releaseObjects(args)
        array.close()
        promise.resolve(id)
    }
}
