package contextutil

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Holds the Application. It is set by init(); until then the process's current Application
 * (ActivityThread.currentApplication) is taken.
 */
class AppHolder private constructor(private val application: Application) {

    fun getContext(): Context = application

    companion object {
        @Volatile
        private var holder: AppHolder? = null

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun init(application: Application) {
            holder = AppHolder(application)
        }

        val instance: AppHolder
            get() = holder ?: AppHolder(currentApplication()).also { holder = it }

        val context: Context
            get() = instance.getContext()

        @JvmStatic
        fun getApplication(): Application = instance.application

        /** Runs action now when on the main thread, else posts it to the main thread. */
        @JvmStatic
        fun runOnUiThread(action: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
        }

        @SuppressLint("PrivateApi")
        private fun currentApplication(): Application =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
                ?: throw IllegalStateException("AppHolder is not initialized")
    }
}
