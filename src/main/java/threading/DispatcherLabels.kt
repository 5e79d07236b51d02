@file:JvmName("DispatcherLabels")

package threading

import app.js.Dispatcher

/** The Dispatcher whose label a script passed, e.g. "ui-sync" for UI_SYNC. */
fun parseDispatcher(label: String): Dispatcher =
    Dispatcher.values().firstOrNull { it.label == label }
        ?: throw IllegalArgumentException("unknown dispatcher: $label")
