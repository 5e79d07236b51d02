/*
 * Builds the Java-side objects handed to the V8 script runtime. BuiltInObjects gathers the UI,
 * accessibility, application, engine, script-service and image helpers, plus a copy of the
 * class-name properties map. The inner EngineService reads the outer currentEngine and the
 * runtime's handler and executor, and passes its execution calls to the ExecutionManager
 * singleton. Imgproc makes sure OpenCV is initialised, then passes Mat addresses, given as decimal
 * strings, to native routines. The companion holds the shared class-name map and reads the bundled
 * script asset lazily on first use.
 */
package org.lormerex.autojspro.v8.api.global

import android.graphics.Bitmap
import androidx.annotation.Keep
import com.pridavo.lormerex.core.image.CvExt
import com.pridavo.lormerex.engine.ScriptEngine
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.runtime.api.Images
import com.pridavo.lormerex.script.ScriptSource
import com.pridavo.enhancedfloaty.FloatyService
import com.pridavo.notification.NotificationListenerService
import com.pridavo.pio.PFiles
import contextutil.AppHolder
import execution.ExecutionManager
import floaty.FloatyWindow
import java.lang.reflect.Method
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.api.accessibility.AccessibilityGlobals
import org.lormerex.autojspro.v8.api.app.ApplicationGlobals
import org.lormerex.autojspro.v8.api.app.NotificationBroadcastReceiver
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.opencv.android.Utils
import org.opencv.core.Point

class V8LormeRexGlobal(private val plutoJS: PlutoJS) {
    private val runtime = plutoJS.runtime

    var globalObject: V8Object? = null
    var v8Function: V8Function? = null
    /**
     * Read by EngineService.myEngine and stays null until something assigns it.
     */
    var currentEngine: ScriptEngine<*>? = null

    @Keep
    class UI(private val plutoJS: PlutoJS) {
        fun addFloatyWindow(window: FloatyWindow) {
            FloatyService.addWindow(window)
        }
    }

    @Keep
    class ScriptService {

        private fun getService(): com.pridavo.lormerex.ScriptService? {
            return com.pridavo.lormerex.ScriptService.instance
        }

        fun setForeground(isForeground: Boolean) {
            // Does nothing when no ScriptService instance exists.
            val scriptService = getService() ?: return
            if (isForeground) {
                scriptService.startForeground()
            } else {
                scriptService.stopForeground(true)
            }
        }
    }


    @Keep
    inner class EngineService {
        fun handler() = plutoJS.runtime.handler

        fun executor() = plutoJS.runtime.executor

        fun newExecutionConfig() = ExecutionConfig()

        fun myEngine() = currentEngine

        @Suppress("UNCHECKED_CAST")
        fun getRunningEngines(): MutableSet<ScriptEngine<ScriptSource>> {
            // The cast makes no copy, so callers get whatever set the registry's engines property
            // returns.
            return ExecutionManager.instance.engineRegistry.engines as MutableSet<ScriptEngine<ScriptSource>>
        }

        fun execute(task: ScriptExecutionTask): ScriptExecution {
            return ExecutionManager.instance.execute(task)
        }

        fun stopAll(sync: Boolean) {
            if (sync) {
                ExecutionManager.instance.stopAllAndWait()
            } else {
                ExecutionManager.instance.stopAll()
            }
        }
    }

    @Keep
    class Imgproc {
        fun initIfNeeded() {
            Images.initOpenCvIfNeeded()
        }

        fun findColorOfMat(
            mat: String,
            color: Int,
            x0: Int,
            y0: Int,
            width: Int,
            height: Int,
            threshold: Int
        ): Point {
            initIfNeeded()
            // mat is the native Mat address as a decimal string; toLong throws
            // NumberFormatException on anything else.
            return CvExt.nativeFindColorOfMat(
                mat.toLong(),
                color,
                x0,
                y0,
                width,
                height,
                threshold
            )
        }

        fun findMultiColorsOfMat(
            mat: String,
            firstColor: Int,
            points: Array<Any>,
            x0: Int,
            y0: Int,
            width: Int,
            height: Int,
            threshold: Int,
            directionInt: Int,
            rangeF: Int
        ): Point {
            initIfNeeded()
            return CvExt.nativeFindMultiColorsOfMat(
                mat.toLong(),
                firstColor,
                points.map {
                    // Every point entry must be an Int; any other boxed type makes this cast throw
                    // ClassCastException.
                    it as Int
                }.toIntArray(),
                x0,
                y0,
                width,
                height,
                threshold,
                directionInt,
                rangeF
            )
        }

        fun matToBitmap(addr: String, width: Int, height: Int): Bitmap {
            initIfNeeded()
            // Created at the caller's size in ARGB_8888; a width or height of zero or less makes
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The converter is static, so the receiver is null; the final false is its
            // premultiply-alpha flag.
            nMatToBitmap2.invoke(
                null,
                addr.toLong(),
                bitmap,
                false
            )
            return bitmap
        }

        companion object {

            // OpenCV's non-public native converter, reached by reflection
            private val nMatToBitmap2: Method = Utils::class.java.getDeclaredMethod(
                "nMatToBitmap2",
                Long::class.java,
                Bitmap::class.java,
                Boolean::class.java
            ).apply {
                // Required because the method is not public; the lookup and this change run once,
                // when the companion is first initialised.
                this.isAccessible = true
            }
        }
    }

    @Keep
    inner class BuiltInObjects(plutoJS: PlutoJS) {
        fun version(): String {
            return "Pro 9.1.20-0"
        }

        @JvmField val ui = UI(plutoJS)
        @JvmField val accessibilityGlobals = AccessibilityGlobals(plutoJS)
        @JvmField val androidContext = AppHolder.getApplication()
        @JvmField val applicationGlobals = ApplicationGlobals(plutoJS)
        /**
         * Each instance gets its own HashMap copy, so writes through properties never reach the
         * shared classNames map.
         */
        @JvmField val properties = HashMap(classNames)
        @JvmField val engineService = EngineService()
        @JvmField val scriptService = ScriptService()
        @JvmField val imgproc = Imgproc()
    }

    companion object {
        /**
         * Fixed keys mapped to the fully qualified names of the notification receiver and listener
         * service classes; BuiltInObjects copies this map.
         */
        val classNames = ConcurrentHashMap<String, Any>().apply {
            this["class.notification_broadcast_receiver"] =
                NotificationBroadcastReceiver::class.java.name
            this["class.notification_listener_service"] =
                NotificationListenerService::class.java.name
        }

        /**
         * The asset is read on first access only, and later reads return the cached string.
         */
        val assetScript by lazy {
            PFiles.readAsset(AppHolder.getApplication().assets, "v8/v8autojs.js")
        }
    }
}
