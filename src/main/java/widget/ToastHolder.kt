package widget

import android.content.Context
import android.widget.Toast

/**
 * Wraps a toast made by makeToast.
 */
class ToastHolder(@JvmField val toast: Toast)

/**
 * Makes (but does not show) a toast; must run on a thread with a Looper, e.g. the UI thread.
 */
fun makeToast(context: Context, message: CharSequence?, duration: Int): ToastHolder =
    ToastHolder(Toast.makeText(context, message, duration))
