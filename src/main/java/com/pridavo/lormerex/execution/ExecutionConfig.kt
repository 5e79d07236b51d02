package com.pridavo.lormerex.execution

/**
 * How a script is run: debugging (the Node inspector), the activity of a UI script and its intent
 * flags, the working directory (default: the script's directory) and values put into the engine
 * before the script starts.
 */
class ExecutionConfig {
    var debug = false
    var uiScriptActivity: Class<*>? = null
    var intentFlags = 0
    var workingDirectory: String? = null
    val arguments: MutableMap<String, Any?> = LinkedHashMap()

    fun setArgument(name: String, value: Any?) {
        arguments[name] = value
    }
}
