package sequence

/**
 * A sequence that produces values on demand: the first value comes from [nextSeed],
 * each further one from applying [nextFunction] to the previous value, until null is returned.
 */
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class GeneratedSequence<T : Any>(
    private val nextSeed: () -> T?,
    private val nextFunction: (T) -> T?,
) : Sequence<T> {

    /**
     * Each iterator calls nextSeed again, so the sequence can be iterated more than once.
     */
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var nextValue: T? = null
        // -2 means the seed is not computed yet, -1 means the last value was handed out, 0 means
        // exhausted, and 1 means a value is ready.
        var state = -2

        private fun computeNext() {
            // nextValue is non-null here, because state -1 is only set after returning a non-null
            // value.
            nextValue = if (state == -2) nextSeed() else nextFunction(nextValue!!)
            state = if (nextValue == null) 0 else 1
        }

        @Suppress("UNCHECKED_CAST")
        override fun next(): T {
            if (state < 0) {
                computeNext()
            }

            // Once the state reaches 0, computeNext is never called again, so the iterator stays
            // exhausted.
            if (state == 0) {
                throw NoSuchElementException()
            }

            val result = nextValue as T
            state = -1
            return result
        }

        override fun hasNext(): Boolean {
            if (state < 0) {
                computeNext()
            }
            return state == 1
        }
    }
}
