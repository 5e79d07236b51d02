package app.hash;

/**
 * Constants shared by the app's hashing.
 */
public final class Hasher {
    /** Seed value of the app's hashes. */
    public static final int SEED = 0x811c9dc5;

    private Hasher() {
    }
}
