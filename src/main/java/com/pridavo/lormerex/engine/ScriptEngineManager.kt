package com.pridavo.lormerex.engine

import android.content.Context
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.runtime.api.Console
import com.pridavo.lormerex.runtime.api.StdConsole
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.lormerex.script.JavaScriptSource
import com.pridavo.lormerex.script.ScriptSource
import logging.GlobalConsoleHolder
import v8engine.RenreNorScriptEngine
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates engines by engine name and keeps the set of living ones; an engine leaves the set when
 * it is destroyed. "js" is the Node engine, "rhino" the Rhino engine.
 */
class ScriptEngineManager(private val context: Context) {

    fun interface EngineFactory {
        fun create(console: Console): ScriptEngine<*>
    }

    private val factories = ConcurrentHashMap<String, EngineFactory>()
    private val nextId = AtomicInteger()

    /** The engines created here and not yet destroyed. */
    val engines: MutableSet<ScriptEngine<*>> = Collections.newSetFromMap(ConcurrentHashMap())

    init {
        registerEngine(JavaScriptSource.ENGINE) { RenreNorScriptEngine(context, it, HashMap()) }
        registerEngine(RHINO) { RhinoJavaScriptEngine(it, HashMap()) }
    }

    fun registerEngine(name: String, factory: EngineFactory) {
        factories[name] = factory
    }

    /** A console that prints to the global console. */
    fun createConsole(): Console = StdConsole(GlobalConsoleHolder.instance.console)

    fun createEngine(name: String): ScriptEngine<*> {
        val factory = factories[name] ?: throw IllegalArgumentException("no engine for $name")
        val engine = factory.create(createConsole())
        engine.setId(nextId.incrementAndGet())
        engine.setOnDestroyListener { engines.remove(it) }
        engines.add(engine)
        return engine
    }

    fun createEngineOfSource(source: ScriptSource): ScriptEngine<*> = createEngine(source.engineName)

    /**
     * An engine for the task with its tags set: execute_path (the configured working directory,
     * else the script's directory) and execution.config; the config's arguments are put into it.
     */
    fun createEngineOf(task: ScriptExecutionTask): ScriptEngine<*> {
        val engine = createEngineOfSource(task.source)
        val dir = task.config.workingDirectory
            ?: (task.source as? JavaScriptFileSource)?.file?.absoluteFile?.parent
        engine.setTag(ScriptEngine.TAG_EXECUTE_PATH, dir)
        engine.setTag(ScriptEngine.TAG_EXECUTION_CONFIG, task.config)
        for ((name, value) in task.config.arguments) {
            engine.put(name, value)
        }
        return engine
    }

    fun stopAll() {
        for (engine in engines) {
            engine.forceStop()
        }
    }

    companion object {
        const val RHINO = "rhino"
    }
}
