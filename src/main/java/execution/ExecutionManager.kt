package execution

import android.content.Context
import android.content.Intent
import com.pridavo.lormerex.LormeRex
import com.pridavo.lormerex.ScriptService
import com.pridavo.lormerex.engine.JavaScriptEngine
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.engine.ScriptEngineManager
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.runtime.api.Console
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.lormerex.script.JavaScriptSource
import com.pridavo.lormerex.script.ScriptSource
import contextutil.AppHolder
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity
import org.lormerex.autojspro.v8.j2v8.V8ScriptException
import v8engine.V8MessageException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * The entry for running scripts. A UI script (its first line is the directive "ui";) runs on the
 * main Looper behind V8ScriptExecuteActivity; any other script runs on a thread of its own until
 * it ends, then its engine is destroyed.
 */
class ExecutionManager(private val context: Context) {

    val engineRegistry = ScriptEngineManager(context)

    private val executions: MutableSet<ScriptExecution> = Collections.newSetFromMap(ConcurrentHashMap())

    init {
        // the app's services follow its activities from its start
        LormeRex.getInstance()
    }

    fun execute(task: ScriptExecutionTask): ScriptExecution {
        context.startService(Intent(context, ScriptService::class.java))
        if (isUiScript(task.source)) {
            val launcher = V8ScriptExecuteActivity.ActivityLauncher(context, task, engineRegistry)
            track(launcher)
            launcher.start()
            return launcher
        }
        val execution = ScriptExecution(task)
        track(execution)
        thread(name = "Script-" + task.source.name) {
            var engine: ScriptEngine<*>? = null
            var error: Throwable? = null
            try {
                engine = engineRegistry.createEngineOf(task)
                execution.engine = engine
                engine.init()
                @Suppress("UNCHECKED_CAST")
                (engine as ScriptEngine<ScriptSource>).execute(task.source)
            } catch (e: Throwable) {
                error = e
                report(engine, e)
            } finally {
                try {
                    engine?.destroy()
                } catch (e: Throwable) {
                    report(engine, e)
                    if (error == null) error = e
                }
                execution.finish(error)
            }
        }
        return execution
    }

    private fun track(execution: ScriptExecution) {
        executions.removeAll { it.isDone }
        executions.add(execution)
    }

    /** Asks every running engine to stop. */
    fun stopAll() {
        engineRegistry.stopAll()
    }

    /** Stops every engine and waits for the executions to end (except one running this thread). */
    fun stopAllAndWait() {
        // the caller's own engine stops last: stopping interrupts its thread, which is waiting
        val own = engineRegistry.engines.filter { it.thread == Thread.currentThread() }
        engineRegistry.engines.filter { it !in own }.forEach { it.forceStop() }
        for (execution in executions.toList()) {
            if (execution.engine?.thread != Thread.currentThread()) {
                execution.join()
            }
        }
        own.forEach { it.forceStop() }
    }

    companion object {
        @JvmStatic
        val instance: ExecutionManager by lazy { ExecutionManager(AppHolder.context) }

        private val UI_DIRECTIVE = Regex("""^\s*(["'])ui\1\s*;?\s*$""")

        /** A UI script starts with the directive "ui" on its first line, like "use strict". */
        @JvmStatic
        fun isUiScript(source: ScriptSource): Boolean {
            val firstLine = when (source) {
                is JavaScriptFileSource -> source.file.bufferedReader().use { it.readLine() }
                is JavaScriptSource -> source.script.lineSequence().firstOrNull()
                else -> null
            } ?: return false
            return UI_DIRECTIVE.matches(firstLine.removePrefix("\uFEFF"))
        }

        /** Prints an execution error to the engine's console (the global console without one). */
        @JvmStatic
        fun report(engine: ScriptEngine<*>?, e: Throwable) {
            val console: Console = (engine as? JavaScriptEngine)?.console ?: logging.GlobalConsoleHolder.instance.console
            console.error(
                when (e) {
                    is V8ScriptException -> e.toJSDetailString()
                    is V8MessageException -> e.message
                    else -> e
                }
            )
        }
    }
}
