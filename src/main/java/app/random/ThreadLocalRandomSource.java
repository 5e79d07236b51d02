package app.random;

import j$.util.concurrent.ThreadLocalRandom;

import app.rng.RandomSource;
import app.util.Preconditions;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {

    @Override
    public Random getRandom() {
        // Fetched on every call and never cached, so each thread uses its own generator.
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        Preconditions.checkExpressionNotNull(threadLocalRandom, "ThreadLocalRandom.current()");
        return threadLocalRandom;
    }
}
