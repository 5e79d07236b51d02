package eventhost

/**
 * Something that events can be emitted to; the result tells what the listener answered.
 */
interface EventHost {
    fun <T> emitEvent(event: String, vararg args: Any?): EmitResult<T>?

    /** The listener's result, and whether the default handling should still run. */
    data class EmitResult<T>(val result: T?, val runDefault: Boolean)
}
