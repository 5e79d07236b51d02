package app.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import app.blocklist.Md5Blocklist;
import app.cachekey.ObjectKey;
import app.hash.Md5;
import app.js.Dispatcher;
import app.random.ThreadLocalRandomSource;
import app.rx.RxFunctions;
import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import kotlin.sequences.SequencesKt;
import sequence.GeneratedSequence;
import threading.DispatcherLabels;

/** The small utility parts, each through the call its users make. */
public class UtilityPartsTest {

    @Test
    public void md5BlocklistMatchesTheSaltedDigestOnly() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.md5(""));
        Md5Blocklist list = new Md5Blocklist();
        list.hashes.add(Md5.md5("9e5de86468601f66" + "blocked-name"));
        assertTrue(list.isBlocked("blocked-name"));
        assertFalse(list.isBlocked("other-name"));
        // the unsalted digest of the string is not what is listed
        list.hashes.clear();
        list.hashes.add(Md5.md5("blocked-name"));
        assertFalse(list.isBlocked("blocked-name"));
    }

    @Test
    public void objectKeyFollowsTheWrappedObject() throws Exception {
        ObjectKey a = new ObjectKey(Arrays.asList(1, 2));
        assertEquals(a, new ObjectKey(new ArrayList<>(Arrays.asList(1, 2))));
        assertEquals(a.hashCode(), new ObjectKey(Arrays.asList(1, 2)).hashCode());
        assertNotEquals(a, new ObjectKey(Arrays.asList(2, 1)));
        MessageDigest keyed = MessageDigest.getInstance("SHA-256");
        a.updateDiskCacheKey(keyed);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("[1, 2]".getBytes(StandardCharsets.UTF_8));
        assertTrue(Arrays.equals(expected, keyed.digest()));
    }

    @Test
    public void generatedSequenceRunsUntilNullEachTimeItIsIterated() {
        int[] seeds = {0};
        GeneratedSequence<Integer> seq = new GeneratedSequence<>(() -> ++seeds[0], v -> v < 3 ? v + 1 : null);
        assertEquals(Arrays.asList(1, 2, 3), SequencesKt.toList(seq));
        assertEquals(Arrays.asList(2, 3), SequencesKt.toList(seq));
        assertEquals(Arrays.asList(), SequencesKt.toList(new GeneratedSequence<Integer>(() -> null, v -> v)));
    }

    @Test
    public void rxErrorConsumerReachesThePluginHandlerAndEmptyOnesDoNothing() throws Throwable {
        AtomicReference<Throwable> seen = new AtomicReference<>();
        RxJavaPlugins.setErrorHandler(seen::set);
        try {
            IllegalStateException error = new IllegalStateException("boom");
            RxFunctions.ERROR_CONSUMER.accept(error);
            assertTrue(seen.get() instanceof OnErrorNotImplementedException);
            assertSame(error, seen.get().getCause());
            RxFunctions.EMPTY_CONSUMER.accept(null);
            RxFunctions.EMPTY_ACTION.run();
            RxFunctions.EMPTY_RUNNABLE.run();
            assertSame(error, seen.get().getCause());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void threadLocalRandomSourceDrawsFromTheCurrentThreadsGenerator() {
        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        assertSame(ThreadLocalRandom.current(), source.getImpl());
        for (int i = 0; i < 100; i++) {
            int n = source.nextInt(3, 7);
            assertTrue(n >= 3 && n < 7);
        }
    }

    @Test
    public void dispatcherLabels() {
        List<String> labels = new ArrayList<>();
        for (Dispatcher d : Dispatcher.values()) {
            labels.add(d.label);
        }
        assertEquals(Arrays.asList("current", "ui", "ui-sync", "io", "compute"), labels);
        for (Dispatcher d : Dispatcher.values()) {
            assertSame(d, DispatcherLabels.parseDispatcher(d.label));
        }
        try {
            DispatcherLabels.parseDispatcher("UI_SYNC");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("unknown dispatcher: UI_SYNC", expected.getMessage());
        }
    }
}
