/*
 * Holds the script runtime's app-wide services in one process-wide instance: the global console,
 * an accessibility bridge built on first use, and an activity tracker. init stores the application
 * in AppHolder and replaces the instance. getInstance uses double-checked locking and, when
 * nothing has been set, builds the instance from AppHolder's application. AppUtils registers for
 * activity lifecycle callbacks when it is built and holds the latest created or resumed activity.
 */
package com.pridavo.lormerex

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pridavo.lormerex.core.accessibility.AccessibilityBridge
import com.pridavo.lormerex.runtime.api.StdConsole
import contextutil.AppHolder
import logging.GlobalConsoleHolder
import java.lang.ref.WeakReference

/**
 * App-wide services of the script runtime.
 */
class LormeRex private constructor(application: Application) {

    val globalConsole: StdConsole = GlobalConsoleHolder.instance.console

    val accessibilityBridge: AccessibilityBridge by lazy { AccessibilityBridge() }

    val appUtils = AppUtils(application)

    /** Follows the activities of the app; the top one is the last resumed that still lives. */
    class AppUtils(application: Application) : Application.ActivityLifecycleCallbacks {
        // The reference is weak, so a tracked activity does not keep itself alive. It is volatile
        // because getTopActivity may be read from threads other than the one running the
        // callbacks.
        @Volatile
        private var top: WeakReference<Activity>? = null

        init {
            application.registerActivityLifecycleCallbacks(this)
        }

        // A finishing activity counts as no top, e.g. after finish() but before onDestroy.
        fun getTopActivity(): Activity? = top?.get()?.takeUnless { it.isFinishing }

        // Creation already makes an activity the top, before it resumes.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            top = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            top = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the current top; destroying a background
            // activity leaves the top as it is.
            if (top?.get() === activity) top = null
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        @Volatile
        private var instance: LormeRex? = null

        /** The app's start: makes its services for application, before any activity. */
        @JvmStatic
        fun init(application: Application) {
            // AppHolder must hold the application before getInstance can fall back to it.
            AppHolder.init(application)
            instance = LormeRex(application)
        }

        @JvmStatic
        fun getInstance(): LormeRex = instance ?: synchronized(this) {
            instance ?: LormeRex(AppHolder.getApplication()).also { instance = it }
        }
    }
}
