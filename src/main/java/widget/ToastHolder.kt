package widget

import android.content.Context
import android.widget.Toast

/**
 * Wraps a toast made by makeToast.
 */
class ToastHolder(@JvmField val toast: Toast) {
    companion object {
        /** The last toast made, cancelled when the next one is made so toasts do not queue up. */
        @Volatile
        var last: ToastHolder? = null
    }
}

/**
 * Makes (but does not show) a toast; must run on a thread with a Looper, e.g. the UI thread.
 */
fun makeToast(context: Context, message: CharSequence?, duration: Int): ToastHolder {
    ToastHolder.last?.toast?.cancel()
    return ToastHolder(Toast.makeText(context, message, duration)).also { ToastHolder.last = it }
}
