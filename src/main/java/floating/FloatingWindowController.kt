package floating

import android.content.Context
import com.pridavo.enhancedfloaty.FloatyService
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.execution.ScriptExecution
import com.pridavo.lormerex.execution.ScriptExecutionTask
import com.pridavo.lormerex.extension.FloatingControllerView
import com.pridavo.lormerex.script.JavaScriptFileSource
import execution.ExecutionManager
import floaty.FloatyWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.File

/**
 * Runs one script file for a floating controller and publishes its run state. Its coroutines run
 * on the main thread until close().
 */
class FloatingWindowController @JvmOverloads constructor(
    val file: File,
    private val config: ExecutionConfig = ExecutionConfig()
) : CoroutineScope by MainScope() {

    private val mutableState = MutableStateFlow(RunState.STOPPED)
    val state: StateFlow<RunState> = mutableState

    /** The current (or last) run; null before the first start. */
    @Volatile
    var execution: ScriptExecution? = null
        private set

    /** Starts the file unless a run is starting or running; the state returns to STOPPED when it ends. */
    fun start() {
        if (state.value == RunState.RUNNING || state.value == RunState.STARTING) return
        mutableState.value = RunState.STARTING
        val started = try {
            ExecutionManager.instance.execute(ScriptExecutionTask(JavaScriptFileSource(file), config))
        } catch (e: Throwable) {
            mutableState.value = RunState.STOPPED
            throw e
        }
        execution = started
        mutableState.value = RunState.RUNNING
        launch {
            runInterruptible(Dispatchers.IO) { started.join() }
            if (execution === started) mutableState.value = RunState.STOPPED
        }
    }

    fun close() {
        cancel()
    }

    companion object {
        /**
         * Shows the floating control bar of file in a FloatyService window: exit closes the window
         * and the controller, a tap on the arrow collapses or expands the bar.
         */
        @JvmStatic
        fun show(context: Context, file: File, config: ExecutionConfig): FloatyWindow {
            val controller = FloatingWindowController(file, config)
            val bar = FloatingControllerView(context, controller, controller)
            val window = FloatyWindow(bar)
            bar.onExitClick = {
                window.close()
                controller.close()
            }
            bar.getActionView().setOnClickListener { bar.toggle() }
            FloatyService.addWindow(window)
            return window
        }
    }
}
