package com.pridavo.lormerex.runtime.api

import android.util.Log

/**
 * A script console. Each call joins its arguments with spaces into one line; a Throwable is
 * written with its stack trace.
 */
interface Console {
    fun println(level: Int, data: CharSequence)

    fun log(vararg data: Any?) = println(Log.DEBUG, format(data))

    fun info(vararg data: Any?) = println(Log.INFO, format(data))

    fun warn(vararg data: Any?) = println(Log.WARN, format(data))

    fun error(vararg data: Any?) = println(Log.ERROR, format(data))

    companion object {
        fun format(data: Array<out Any?>): String = data.joinToString(" ") {
            if (it is Throwable) Log.getStackTraceString(it).ifEmpty { it.toString() } else it.toString()
        }
    }
}

/**
 * Prints to stdout and keeps the lines; listeners see each new line (level, text).
 */
open class StdConsole(private val next: Console? = null) : Console {
    private val lines = ArrayList<String>()
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(Int, String) -> Unit>()

    override fun println(level: Int, data: CharSequence) {
        val line = data.toString()
        synchronized(lines) { lines.add(line) }
        if (next != null) next.println(level, line) else kotlin.io.println(line)
        listeners.forEach { it(level, line) }
    }

    /** Everything printed so far, one line each. */
    fun getLog(): List<String> = synchronized(lines) { ArrayList(lines) }

    fun addListener(listener: (level: Int, line: String) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (level: Int, line: String) -> Unit) = listeners.remove(listener)
}
