/*
 * Finds the current process name and whether the runtime is 64-bit. On newer API levels it uses a
 * public platform call; on older ones it uses reflection, and for the name a system-service lookup
 * as a last resort. The process name is kept in a volatile field once a non-null value is found,
 * so later calls skip the lookup. The 64-bit flag is computed once by a lazy delegate.
 */
package app.process

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessNames {

    @Volatile
    private var cachedProcessName: String? = null

    @SuppressLint("DiscouragedPrivateApi", "PrivateApi")
    fun getProcessName(context: Context): String {
        // A found name is reused. A failed lookup (null) is not cached, so the next call tries
        // again.
        if (cachedProcessName != null) return cachedProcessName!!
        val rawProcessName: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Below API 28 the name is read through the static currentProcessName method. Any
            // throwable, including the cast failing on a null result, leads to the pid fallback.
            try {
                val cls = Class.forName("android.app.ActivityThread")
                val methodName = cls.getDeclaredMethod("currentProcessName")
                methodName.invoke(null) as String
            } catch (t : Throwable) {
                t.printStackTrace()
                // Fall back to looking up the current pid among the running processes
                val pid = Process.myPid()
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Yields null when the running-process list is null or no entry has this pid.
                activityManager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
            }
        }
        if (rawProcessName != null) {
            cachedProcessName = rawProcessName
        }
        // When every lookup failed, callers get an empty string rather than null.
        return rawProcessName ?: ""
    }


    val is64Bit: Boolean by lazy {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Process.is64Bit()
        } else {
            // Below API 23 the VM runtime singleton is asked through reflection. A non-Boolean
            // result or any exception reports false.
            try {
                val cls = "dalvik.system.VMRuntime"

                val vmRuntimeClass = Class.forName(cls)
                val getRuntimeMethod = vmRuntimeClass.getDeclaredMethod("getRuntime")
                val vmRuntime = getRuntimeMethod.invoke(null)
                val is64bitMethod = vmRuntimeClass.getDeclaredMethod("is64Bit").invoke(vmRuntime)

                is64bitMethod as? Boolean ?: false
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
        result
    }
}
