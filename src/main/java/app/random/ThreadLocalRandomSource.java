/*
 * Provides a Kotlin Random backed by ThreadLocalRandom; getImpl fetches the calling thread's
 * generator on each call, so one instance can be shared across threads.
 */
package app.random;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {

    @Override
    public Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
