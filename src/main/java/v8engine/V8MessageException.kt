package v8engine

import org.lormerex.autojspro.v8.j2v8.V8

/**
 * An error message (level 8) of the runtime, thrown when the script's loop has ended.
 */
class V8MessageException(val v8Message: V8.RuntimeMessage) :
    RuntimeException("${v8Message.text} (${v8Message.script}:${v8Message.line}:${v8Message.column})\n${v8Message.stack}")
