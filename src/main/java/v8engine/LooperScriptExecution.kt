package v8engine

import android.os.Handler
import android.os.Looper
import app.js.ErrorHandler
import app.js.RetryTask
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.script.JavaScriptSource
import execution.ExecutionManager
import org.lormerex.autojspro.v8.PlutoJS

/**
 * Runs a task on a Looper's thread without blocking it: the script starts there, then the Node
 * event loop is driven by a RetryTask posted to the Looper until the loop ends or fails; then the
 * engine is destroyed on that thread and the execution ends.
 */
open class LooperScriptExecution(
    private val engineManager: ScriptEngineManager,
    private val looper: Looper,
    task: ScriptExecutionTask,
) : ScriptExecution(task) {

    private val handler = Handler(looper)

    /** Starts at once on the Looper's thread, else posts the start there. */
    open fun start() {
        if (looper.thread === Thread.currentThread()) run() else handler.post { run() }
    }

    private fun run() {
        var engine: ScriptEngine<*>? = null
        try {
            engine = engineManager.createEngineOf(task)
            this.engine = engine
            engine.init()
            val v8Engine = engine as? RenreNorScriptEngine
                ?: throw IllegalArgumentException("not a Node engine: $engine")
            val source = task.source as JavaScriptSource
            v8Engine.beginExecution(source)
            v8Engine.runScript(source) {
                this@LooperScriptExecution.handler.let { h ->
                    this.handler = h
                    val state = kotlin.jvm.internal.Ref.BooleanRef()
                    @Suppress("UNCHECKED_CAST")
                    val onError = ErrorHandler(state, this) { e: Throwable? ->
                        end(v8Engine, e ?: runCatching { v8Engine.rethrowPending(this) }.exceptionOrNull())
                    } as (Throwable?) -> Unit
                    val retry = RetryTask(state, this, onError, h)
                    pendingTask = retry
                    PlutoJS.registerWithLooper(runtime.v8RuntimePtr, retry)
                    retry.run()
                }
            }
        } catch (e: Throwable) {
            end(engine, e)
        }
    }

    /** Destroys the engine after the current Looper task and ends the execution. */
    private fun end(engine: ScriptEngine<*>?, error: Throwable?) {
        if (error != null) ExecutionManager.report(engine, error)
        handler.post {
            var failure = error
            try {
                engine?.destroy()
            } catch (e: Throwable) {
                if (failure == null) failure = e
            }
            finish(failure)
        }
    }
}
