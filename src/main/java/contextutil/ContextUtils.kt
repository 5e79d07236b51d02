/*
 * Two Context extensions: one walks ContextWrapper base contexts to find the hosting Activity, the
 * other reports whether an app-op is allowed for this app's own uid and package name.
 */
package contextutil

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.annotation.RequiresApi

fun Context.getActivity(): Activity? {
    var context = this
    while (context !is Activity) {
        if (context is ContextWrapper) {
            context = context.baseContext
        } else {
            return null
        }
    }
    return context
}

@RequiresApi(Build.VERSION_CODES.KITKAT)
fun Context.isOpAllowed(op: String?): Boolean {
    val manager = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    return when (manager.checkOpNoThrow(op, Process.myUid(), packageName)) {
        AppOpsManager.MODE_ALLOWED -> true
        // Default mode falls back to the usage-stats permission, which is only consulted on API 23
        // and above; below that the answer is false.
        AppOpsManager.MODE_DEFAULT -> (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        else -> false
    }
}
