package com.pridavo.lormerex.runtime.api

/**
 * Image helpers for scripts. OpenCV's native library is loaded on first need, once per process.
 */
object Images {
    @Volatile
    private var openCvLoaded = false

    @JvmStatic
    fun initOpenCvIfNeeded() {
        if (openCvLoaded) return
        synchronized(this) {
            if (!openCvLoaded) {
                nu.pattern.OpenCV.loadLocally()
                openCvLoaded = true
            }
        }
    }
}
