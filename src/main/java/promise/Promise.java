package promise;

/**
 * A result delivered later to a script: resolve fulfils it, reject fails it.
 */
public interface Promise {
    void resolve(Object value);

    void reject(Object error);
}
