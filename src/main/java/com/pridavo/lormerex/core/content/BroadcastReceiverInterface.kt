package com.pridavo.lormerex.core.content

import android.content.Context
import android.content.Intent

/**
 * What a script implements to receive broadcasts; the receivers call it on the script's thread.
 */
fun interface BroadcastReceiverInterface {
    fun onReceive(context: Context, intent: Intent)
}
