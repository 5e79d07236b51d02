/*
 * Runs JavaScript files in an embedded Node.js runtime driven through PlutoJS. init copies the
 * bundled "v8" assets into filesDir/v8 when that directory is missing or the app version has
 * changed. onAttach then sets execPath, the working directory and NODE_PATH on process and
 * subscribes to broadcasts. The first doExecution builds the runtime, publishes it as
 * PlutoJS.current, starts Node and spins the event loop until it is idle; later runs queue the
 * file with process.nextTick. Error-level V8 messages are held until the loop ends and then
 * rethrown.
 */
package v8engine

import android.content.Context
import android.net.ConnectivityManager
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import com.pridavo.lormerex.core.boardcast.Broadcast
import com.pridavo.lormerex.core.pref.Pref
import com.pridavo.lormerex.core.timing.NodeStartCallback
import com.pridavo.lormerex.engine.JavaScriptEngine
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.runtime.api.Console
import com.pridavo.lormerex.script.JavaScriptFileSource
import com.pridavo.lormerex.script.JavaScriptSource
import com.pridavo.pio.PFiles
import contextutil.AppHolder
import java.io.File
import app.js.ExecFileCallback
import app.js.ExitCallback
import app.js.PlutoV8Runtime
import logging.GlobalConsoleHolder
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8ScriptException
import org.lormerex.autojspro.v8.util.NativeLogger
import org.json.JSONObject

class RenreNorScriptEngine(
    private val context: Context,
    private val console: Console,
    engineArgs: MutableMap<String, Any?>,
) : JavaScriptEngine(engineArgs), V8.MessageListener, PlutoJS.LifecycleListener, Broadcast.BroadcastReceiver, V8.ErrorListener {

    /**
     * Null until the runtime attaches. runScript uses it to decide between creating a runtime and
     * reusing the one already running.
     */
    private var plutoJs: PlutoJS? = null

    /**
     * Holds only non-null values put before a runtime exists; runScript copies them into the new
     * runtime.
     */
    private val pendingValues = HashMap<String, Any>()

    /**
     * Set by onMessage for level 8 and cleared by rethrowPending when it throws; only the latest
     * such message is kept.
     */
    private var pendingException: V8.RuntimeMessage? = null

    override fun onAttach(js: PlutoJS, runtime: PlutoV8Runtime, process: V8Object, require: V8Function) {
        plutoJs = js
        // The path is inserted into the script through JSONObject.quote, so quotes or backslashes
        // in it cannot break the script. An empty path is falsy there, so chdir is skipped.
        val executePath = getTag("execute_path") as String? ?: ""
        try {
            runtime.executeVoidScript(
                """
                    (function() {
                        Object.defineProperty(process, "execPath", {
                          configurable: false,
                          enumerable: true,
                          get: function () { return 'node' }
                        });
                        const cwd = ${JSONObject.quote(executePath)}
                        if (cwd) {
                            process.chdir(cwd)
                        }
                        process.env.NODE_PATH = '${builtInModulesDir.path}:${builtInModulesDir.path}/node_modules';
                    })();
                """.trimIndent()
            )
        } catch (e: Throwable) {
            // A failed setup is only logged, and the broadcast listener is still registered below.
            console.error("Initialize engine failed:", e)
        }
        // Undone in destroy.
        Broadcast.registerListener(this)
    }

    override fun onDetach(js: PlutoJS, runtime: PlutoV8Runtime, process: V8Object, require: V8Function) {
        plutoJs = js
        js.lormeRexGlobal.currentEngine = this
    }

    override fun init() {
        super.init()
        val versionCode = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        // With no v8 directory at all, the modules are copied unconditionally.
        if (!v8Dir.exists()) {
            synchronized(Companion) {
                copyBuiltInModules(context)
                builtInModulesReady = true
                prefs.edit {
                    putLong("built_in_modules_app_version", versionCode)
                }
            }
        } else if (!builtInModulesReady) {
            // The version is checked without the lock and checked again inside it, so concurrent
            // inits copy only once. If the stored version is 41 and the app's is 42, the modules
            // are copied and 42 is stored; the default of -1 means a never-stored version always
            // triggers a copy.
            if (versionCode != prefs.getLong("built_in_modules_app_version", -1L)) {
                synchronized(Companion) {
                    if (!builtInModulesReady) {
                        if (versionCode != prefs.getLong("built_in_modules_app_version", -1L)) {
                            copyBuiltInModules(context)
                            builtInModulesReady = true
                            prefs.edit {
                                putLong("built_in_modules_app_version", versionCode)
                            }
                        } else {
                            builtInModulesReady = true
                        }
                    }
                }
            } else {
                // The same app version means the files on disk are reused.
                builtInModulesReady = true
            }
        }
    }

    internal fun runScript(source: JavaScriptSource, callback: PlutoJS.() -> Unit) {
        val plutoJs = plutoJs
        if (plutoJs == null) {
            @Suppress("UNCHECKED_CAST")
            val nodeArgs = engineArgs["lormerex.node.args"] as? List<String> ?: emptyList()
            val execArgv = ArrayList(nodeArgs)
            val inspectPort = engineArgs["lormerex.inspect.host_port"]
                ?: (getTag("execution.config") as ExecutionConfig?)?.let {
                    if (it.debug) "0.0.0.0:9229" else null
                }
            inspectPort?.let {
                execArgv.add("--inspect-brk=$it")
            }
            execArgv.add("--no-warnings")
            // Only file sources are accepted; any other source fails this cast with
            // ClassCastException.
            val file = (source as JavaScriptFileSource).file
            val execArgs = execArgv.toTypedArray()
            val js = synchronized(PlutoJS.Companion) {
                // Checking and setting PlutoJS.current under one lock keeps two engines from both
                // seeing it empty.
                check(PlutoJS.current.get() == null) {
                    "only one node.js engine instance can be run at the same thread"
                }
                val runtime = PlutoV8Runtime("global", file.absolutePath, execArgs)
                // values put before the runtime existed
                for ((name, value) in pendingValues) {
                    runtime.addValue(name, value)
                }
                val js = PlutoJS(runtime, execArgs)
                PlutoJS.current.set(js)
                PlutoJS.initAres(
                    AppHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                )
                js
            }
            // outside the lock: the main module runs here, and other engines may start meanwhile
            js.runtime.startNodeJS(NodeStartCallback(this, js, js.runtime))
            // The callback runs on the new PlutoJS as receiver; in doExecution it drives the event
            // loop.
            js.callback()
        } else {
            val file = (source as JavaScriptFileSource).file
            // require is fetched once from the runtime and cached on plutoJs.
            if (plutoJs.requireFunction == null) {
                plutoJs.requireFunction = plutoJs.runtime.get("require") as V8Function
            }
            // The file is not run here: process.nextTick queues it, and the event loop that the
            // callback spins runs it. The V8 handles are released in finally whether or not the
            // call throws.
            val r = V8Function(plutoJs.runtime, ExecFileCallback(plutoJs, file))
            var args: V8Array? = null
            try {
                args = V8Array(plutoJs.runtime)
                args.push(r)
                plutoJs.process.executeObjectFunction("nextTick", args)
            } finally {
                plutoJs.releaseResource(args)
                plutoJs.releaseResource(r)
            }
            plutoJs.callback()
        }
    }

    internal fun rethrowPending(plutoJs: PlutoJS) {
        // An error stored on plutoJs takes precedence over a pending V8 message.
        plutoJs.error?.let { throw it }
        val pendingException = pendingException
        if (pendingException != null) {
            // Cleared before throwing, so a later run does not rethrow the same message.
            this.pendingException = null
            throw V8MessageException(pendingException)
        }
    }

    override fun onBroadcast(eventName: String, args: Array<Any?>, serializer: Broadcast.BroadcastSerializer): Boolean {
        val arr = serializer.serialize(args)
        // Always reports the broadcast as handled, even when no runtime is attached and emitJson
        // does nothing.
        emitJson(eventName, arr)
        return true
    }

    override fun doExecution(scriptSource: JavaScriptSource): Any? {
        runScript(scriptSource) {
            runtime.checkThread()
            // Processes whatever is ready without blocking, then spins until spinEventLoop reports
            // no more work. checkThread runs on each pass.
            PlutoJS.runEventLoopNoWait(runtime.v8RuntimePtr)
            do {
                runtime.checkThread()
            } while (PlutoJS.spinEventLoop(runtime.v8RuntimePtr))
            rethrowPending(this)
        }
        // The script's own value is not returned.
        return Unit
    }

    override fun emit(eventName: String, vararg args: Any) {
        throw UnsupportedOperationException()
    }

    override fun emitJson(eventName: String, json: Array<String> /*json string*/) {
        // Before a runtime attaches this does nothing; otherwise the emit runs on the runtime's
        // thread, directly or by posting.
        plutoJs?.also {
            it.runtime.runOrPost {
                it.runtime.emitJson(it.lormeRexGlobal.v8Function, eventName, json)
            }
        }
    }

    override fun forceStop() {
        // The engine's thread is interrupted before the runtime is stopped.
        thread?.interrupt()
        plutoJs?.apply {
            synchronized(this) {
                val process = process
                if (process == null) {
                    runtime.terminateExecution()
                    return
                }
                // Once stopCalls passes 3, further calls terminate execution instead of running
                // another ExitCallback.
                if (process.isReleased) return //exited, do nothing
                // Each call increments stopCalls. While the result stays below 4 (the first three
                // calls, counting from 0), an ExitCallback is tried; after that, execution is
                // terminated outright.
                if (stopCalls.incrementAndGet() < 4) {
                    val r = ExitCallback(this)
                    // The callback runs directly when this is PlutoJS.current, and is posted
                    // otherwise.
                    if (PlutoJS.current.get() == this) {
                        r.onExit(runtime)
                    } else {
                        post(r)
                    }
                } else {
                    runtime.terminateExecution()
                }
            }
        }
    }

    override fun put(name: String, value: Any?) {
        val plutoJs = plutoJs
        if (plutoJs != null) {
            plutoJs.runtime.addValue(name, value)
        } else {
            if (value != null) {
                pendingValues.put(name, value)
            }
        }
    }

    override fun getConsole(): Console {
        return console
    }

    override fun destroy() {
        super.destroy()
        Broadcast.unregisterListener(this)
        plutoJs?.release()
    }

    override fun onMessage(message: V8.RuntimeMessage) {
        val msg = "Message: ${message.text} (${message.script}:${message.line}:${message.column})\n${message.stack}"
        // Levels map as 2 to log, 4 to info and 16 to warn. Level 8 is stored rather than printed,
        // and any other level is dropped.
        when (message.level) {
            2 -> console.log(msg)
            4 -> console.info(msg)
            8 -> pendingException = message
            16 -> console.warn(msg)
        }
    }

    override fun onError(error: Throwable) {
        if (error is V8ScriptException) {
            // A V8ScriptException is logged through its JavaScript detail string; any other error
            // is logged as is.
            console.error(error.toJSDetailString())
        } else {
            console.error(error)
        }
    }

    companion object {

        /**
         * Volatile, so the unlocked read in init sees a value written under the lock by another
         * thread.
         */
        @Volatile
        var builtInModulesReady = false

        private val v8Dir = File(AppHolder.context.filesDir, "v8")
        private val builtInModulesDir = File(v8Dir, "built_in_modules")
        private val prefs = Pref.get()


        /**
         * Runs once, when the companion object is first used, and routes native log output to the
         * global console.
         */
        init {
            NativeLogger.setLogger(object : NativeLogger.Logger {
                override fun error(message: String) {
                    GlobalConsoleHolder.instance.console.error(message)
                }

                override fun log(message: String) {
                    GlobalConsoleHolder.instance.console.log(message)
                }

            })
        }

        fun copyBuiltInModules(context: Context) {
            // The whole directory is deleted first, so files left from an older version's assets
            // do not survive the copy. A null list lets copyAssetDir list "v8" itself.
            if (v8Dir.exists()) {
                v8Dir.deleteRecursively()
            }
            v8Dir.mkdirs()
            PFiles.copyAssetDir(context.assets, "v8", v8Dir.path, null)
        }
    }
}
