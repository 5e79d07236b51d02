/*
 * Tests the thread-context update and restore helpers and CoroutineSyncEventHost. The first test
 * passes contexts with zero, one and two ThreadContextElements through updateThreadContext(null)
 * and restoreThreadContext. It checks that the thread locals switch and then return to their
 * starting values. The second test builds a host on Dispatchers.IO whose listener chooses its
 * behaviour by event name. It then checks async emission, synchronous results, ignored events, and
 * listener failures routed to errorHandler.
 */
package app.utility

import com.pridavo.event.CoroutineSyncEventHost
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import threadcontext.restoreThreadContext
import threadcontext.updateThreadContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoroutineUtilitiesTest {

    /**
     * Each Slot is its own key, so two Slots can sit in one context; update sets the local and
     * returns its previous value, and restore puts that value back.
     */
    private class Slot(val local: ThreadLocal<String?>, val value: String) :
        ThreadContextElement<String?>, CoroutineContext.Key<Slot> {
        override val key: CoroutineContext.Key<*> get() = this
        override fun updateThreadContext(context: CoroutineContext): String? =
            local.get().also { local.set(value) }

        override fun restoreThreadContext(context: CoroutineContext, oldState: String?) = local.set(oldState)
    }

    @Test
    fun threadContextUpdatesAndRestoresNoneOneAndSeveralElements() {
        val a = ThreadLocal<String?>()
        val b = ThreadLocal<String?>()
        a.set("a0"); b.set("b0")

        val none: CoroutineContext = CoroutineName("plain")
        // CoroutineName is not a ThreadContextElement, so the count is 0, and the
        // NO_THREAD_ELEMENTS sentinel makes restore return at once.
        none.restoreThreadContext(none.updateThreadContext(null)!!)

        val one = Slot(a, "a1") + CoroutineName("one")
        // With exactly one element, the state is that element's saved old value, "a0", not a
        // ThreadState.
        val oneState = one.updateThreadContext(null)!!
        assertEquals("a1", a.get())
        one.restoreThreadContext(oneState)
        assertEquals("a0", a.get())

        val several = Slot(a, "a2") + Slot(b, "b2")
        // Two elements give a count of 2, so a two-slot ThreadState is filled in fold order and
        // later restored in reverse.
        val state = several.updateThreadContext(null)!!
        assertEquals("a2" to "b2", a.get() to b.get())
        several.restoreThreadContext(state)
        assertEquals("a0" to "b0", a.get() to b.get())
        // Both element-free contexts yield the same NO_THREAD_ELEMENTS object.
        assertSame(EmptyCoroutineContext.updateThreadContext(null), none.updateThreadContext(null))
    }

    @Test
    fun syncEventReturnsTheListenersResultAndAsyncOneTheDefault() {
        val ran = CountDownLatch(1)
        val errors = mutableListOf<Throwable>()
        val host = CoroutineSyncEventHost(CoroutineScope(Dispatchers.IO)) { event ->
            when (event.name) {
                "fail" -> throw IllegalStateException("listener failed")
                "async" -> { ran.countDown(); true }
                "ignored" -> false
                else -> { event.result = event.arguments.size; event.consumed = true; true }
            }
        }
        host.errorHandler = { errors += it }
        // With allSync off, the emit returns DEFAULT_RESULT rather than a listener result; the
        // latch then waits up to five seconds for the listener to run.
        assertSame(CoroutineSyncEventHost.DEFAULT_RESULT, host.emitEvent<Any?>("async", 1))
        assertTrue(ran.await(5, TimeUnit.SECONDS))

        host.allSync = true
        // Now synchronous: the else branch sets result to the argument count, 3, and marks the
        // event consumed, which shows up as runDefault false.
        val result = host.emitEvent<Int>("count", 1, 2, 3)!!
        assertEquals(3, result.result)
        assertEquals(false, result.runDefault)
        // A listener returning false and a listener throwing both give DEFAULT_RESULT; the throw
        // reaches errorHandler exactly once, as single() requires.
        assertSame(CoroutineSyncEventHost.DEFAULT_RESULT, host.emitEvent<Any?>("ignored"))
        assertSame(CoroutineSyncEventHost.DEFAULT_RESULT, host.emitEvent<Any?>("fail"))
        assertEquals("listener failed", errors.single().message)
        assertNull(CoroutineSyncEventHost.DEFAULT_RESULT.result)
    }
}
