package callback

/**
 * A one-shot notification carrying a value, e.g. the service instance once it is enabled.
 */
fun interface Callback<T> {
    fun call(instance: T)
}
