/*
 * Ties a V8 runtime's lock to the thread that builds the locker: the constructor calls the
 * runtime's acquireLock with its runtime pointer and records the calling thread, which
 * isLockedByCurrentThread later compares against.
 */
package org.lormerex.autojspro.v8.j2v8;

public class V8Locker {

    public Thread lockingThread = null;
    public V8 runtime;

    public V8Locker(V8 _runtime) {
        runtime = _runtime;
        synchronized (this) {
            if (lockingThread != null && lockingThread != Thread.currentThread()) {
                throw new Error("Invalid V8 thread access: current thread is " + Thread.currentThread() + " while the locker has thread " + lockingThread);
            }
            if (lockingThread != Thread.currentThread()) {
                runtime.acquireLock(runtime.getV8RuntimePtr());
                lockingThread = Thread.currentThread();
            }
        }
    }

    /**
     * True only on the thread that ran the constructor; every other thread gets false.
     */
    public boolean isLockedByCurrentThread() {
        return lockingThread == Thread.currentThread();
    }
}
