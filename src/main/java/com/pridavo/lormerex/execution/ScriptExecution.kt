package com.pridavo.lormerex.execution

import com.pridavo.lormerex.engine.ScriptEngine
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One run of a task. engine is set once the engine exists; the run ends, with an error or
 * without, after the engine has been destroyed. join waits for the end.
 */
open class ScriptExecution(val task: ScriptExecutionTask) {

    @Volatile
    var engine: ScriptEngine<*>? = null
        internal set

    @Volatile
    var error: Throwable? = null
        private set

    private val end = CountDownLatch(1)

    val isDone: Boolean
        get() = end.count == 0L

    /** Waits up to timeoutMillis (0: no limit); returns whether the run has ended. */
    @JvmOverloads
    fun join(timeoutMillis: Long = 0): Boolean {
        if (timeoutMillis <= 0) {
            end.await()
            return true
        }
        return end.await(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    fun finish(error: Throwable?) {
        if (isDone) return
        this.error = error
        end.countDown()
    }

    override fun toString() = "ScriptExecution{source=${task.source}, done=$isDone, error=$error}"
}
