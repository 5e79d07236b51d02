/*
 * Opens an app-private preferences file named after the package name plus "_preferences", using
 * the context AppHolder holds.
 */
package com.pridavo.lormerex.core.pref

import android.content.Context
import android.content.SharedPreferences
import contextutil.AppHolder

/**
 * The app's default shared preferences.
 */
object Pref {
    @JvmStatic
    fun get(): SharedPreferences {
        val context = AppHolder.context
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
