package com.pridavo.lormerex.execution

import com.pridavo.lormerex.script.ScriptSource

/** A source to run with its config. */
class ScriptExecutionTask @JvmOverloads constructor(
    val source: ScriptSource,
    val config: ExecutionConfig = ExecutionConfig(),
)
