/*
 * Checks four small helpers the way their callers use them: a blocklist that compares MD5 digests
 * of prefixed names, a cache key that delegates to the object it wraps, a sequence that restarts
 * from a fresh seed on each iteration, and the RxJava error consumer. Each test builds its part
 * directly and checks the result. The only shared state is RxJava's global error handler, which
 * the last test restores.
 */
package app.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import app.blocklist.Md5Blocklist;
import app.cachekey.ObjectKey;
import app.hash.Md5;
import app.rx.RxFunctions;
import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import kotlin.sequences.SequencesKt;
import sequence.GeneratedSequence;

/** The small utility parts, each through the call its users make. */
public class UtilityPartsTest {

    @Test
    public void md5BlocklistMatchesTheSaltedDigestOnly() {
        Md5Blocklist list = new Md5Blocklist();
        // The stored entry is the digest of the fixed prefix joined to the name, so isBlocked must
        // add that same prefix before hashing for the first assertion to hold.
        list.hashes.add(Md5.md5("9e5de86468601f66" + "blocked-name"));
        assertTrue(list.isBlocked("blocked-name"));
        assertFalse(list.isBlocked("other-name"));
    }

    @Test
    public void objectKeyFollowsTheWrappedObject() throws Exception {
        ObjectKey a = new ObjectKey(Arrays.asList(1, 2));
        // Equality goes by the wrapped object's equals, so a fixed-size Arrays.asList and an
        // ArrayList holding the same elements give equal keys.
        assertEquals(a, new ObjectKey(new ArrayList<>(Arrays.asList(1, 2))));
        assertEquals(a.hashCode(), new ObjectKey(Arrays.asList(1, 2)).hashCode());
        assertNotEquals(a, new ObjectKey(Arrays.asList(2, 1)));
        MessageDigest keyed = MessageDigest.getInstance("SHA-256");
        a.updateDiskCacheKey(keyed);
        // The expected digest is SHA-256 of the UTF-8 bytes of the list's string form "[1, 2]",
        // which is what updateDiskCacheKey must feed into the digest.
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("[1, 2]".getBytes(StandardCharsets.UTF_8));
        assertTrue(Arrays.equals(expected, keyed.digest()));
    }

    @Test
    public void generatedSequenceRunsUntilNullEachTimeItIsIterated() {
        int[] seeds = {0};
        // The seed supplier bumps a shared counter on each iteration, so the first pass starts at
        // 1 and yields 1, 2, 3 (3 maps to null), and the second starts at 2 and yields 2, 3.
        GeneratedSequence<Integer> seq = new GeneratedSequence<>(() -> ++seeds[0], v -> v < 3 ? v + 1 : null);
        assertEquals(Arrays.asList(1, 2, 3), SequencesKt.toList(seq));
        assertEquals(Arrays.asList(2, 3), SequencesKt.toList(seq));
        // A null seed ends the sequence before its first element, giving an empty list.
        assertEquals(Arrays.asList(), SequencesKt.toList(new GeneratedSequence<Integer>(() -> null, v -> v)));
    }

    @Test
    public void rxErrorConsumerReachesThePluginHandler() throws Throwable {
        AtomicReference<Throwable> seen = new AtomicReference<>();
        // The handler is global to RxJava, so the finally block resets it to keep other tests from
        // seeing this one.
        RxJavaPlugins.setErrorHandler(seen::set);
        try {
            IllegalStateException error = new IllegalStateException("boom");
            RxFunctions.ERROR_CONSUMER.accept(error);
            // The consumer wraps the error in OnErrorNotImplementedException before it reaches the
            // plugin handler, and the original is kept as the cause.
            assertTrue(seen.get() instanceof OnErrorNotImplementedException);
            assertSame(error, seen.get().getCause());
        } finally {
            RxJavaPlugins.reset();
        }
    }

}
