package v8engine

import org.lormerex.autojspro.v8.j2v8.V8

/**
 * An error message (level 8) of the runtime, thrown when the script's loop has ended.
 */
class V8MessageException(val v8Message: V8.b_2) :
    RuntimeException("${v8Message.c} (${v8Message.b}:${v8Message.e}:${v8Message.f})\n${v8Message.d}")
