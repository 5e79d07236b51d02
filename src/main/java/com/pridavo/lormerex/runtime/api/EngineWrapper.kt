/*
 * Wraps a ScriptEngine and passes each of its overridden calls straight to it, adding emit, which
 * sends a named event to the wrapped engine. A separate Rhino engine supplies the scope used to
 * turn the event arguments into JSON when the wrapped engine is a JavaScript engine but not a
 * Rhino one. The wrapper keeps no state of its own beyond the two engines.
 */
package com.pridavo.lormerex.runtime.api

import com.pridavo.lormerex.engine.JavaScriptEngine
import com.pridavo.lormerex.engine.RhinoJavaScriptEngine
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.script.ScriptSource
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.json.JsonParser

/**
 * myEngine is used only for the JSON conversion in emit, and engine receives every other call.
 */
class EngineWrapper<S: ScriptSource>(private val myEngine: RhinoJavaScriptEngine, private val engine: ScriptEngine<S>):
    ScriptEngine<S> {

    override fun cwd(): String? {
        return engine.cwd()
    }

    override fun destroy() {
        engine.destroy()
    }

    @Throws(JsonParser.ParseException::class)
    fun emit(eventName: String, vararg args: Any?) {
        // Because engine is a private val, these checks smart-cast it, which makes emitJson and
        // emit callable below.
        if (engine !is JavaScriptEngine) {
            throw UnsupportedOperationException("emit() is not supporeted for engine type: ${engine.javaClass}")
        }
        // For a JavaScript engine that is not Rhino, each argument is stringified as JSON with a
        // 2-space indent in myEngine's scope, and the resulting strings are passed on. This uses
        // Context.getCurrentContext(), so the call must happen on a thread with an entered Rhino
        // Context.
        if (engine !is RhinoJavaScriptEngine) {
            val json = args.map { arg ->
                NativeJSON.stringify(
                    Context.getCurrentContext(),
                    myEngine.getScriptable(),
                    arg, null, 2
                ).toString()
            }
            engine.emitJson(eventName, *json.toTypedArray())
        } else {
            // A Rhino engine receives the raw arguments unchanged.
            engine.emit(eventName, *args)
        }
    }

    override fun execute(scriptSource: S): Any? {
        return engine.execute(scriptSource)
    }

    override fun forceStop() {
        engine.forceStop()
    }

    override fun getId(): Int {
        return engine.getId()
    }

    override fun getSource(): S? {
        return engine.getSource()
    }

    override fun getTag(key: String?): Any? {
        return engine.getTag(key)
    }

    override fun getThread(): Thread? {
        return engine.getThread()
    }

    override fun getUncaughtException(): Throwable? {
        return engine.getUncaughtException()
    }

    override fun init() {
        engine.init()
    }

    override fun isDestroyed(): Boolean {
        return engine.isDestroyed()
    }

    override fun put(key: String?, value: Any?) {
        engine.put(key, value)
    }

    override fun setId(id: Int) {
        engine.setId(id)
    }

    override fun setOnDestroyListener(listener: ScriptEngine.OnDestroyListener?) {
        engine.setOnDestroyListener(listener)
    }

    override fun setTag(key: String?, tag: Any?) {
        engine.setTag(key, tag)
    }

    override fun toString(): String {
        return engine.toString()
    }

    override fun uncaughtException(e: Throwable?) {
        engine.uncaughtException(e)
    }
}
