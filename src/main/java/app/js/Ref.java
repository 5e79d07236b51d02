/*
 * Holds one mutable value; volatile makes each write visible to other threads' later reads.
 */
package app.js;

public final class Ref<T> {
    public volatile T value;

    public Ref(T value) {
        this.value = value;
    }
}
