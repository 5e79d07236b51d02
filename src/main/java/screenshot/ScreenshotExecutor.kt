package screenshot

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Runs the framework's screenshot callback on the handler's thread.
 */
class ScreenshotExecutor(private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        if (!handler.post(command)) {
            throw java.util.concurrent.RejectedExecutionException("$handler is shutting down")
        }
    }
}
