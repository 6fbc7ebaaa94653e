/*
 * Static entry points that forward to LockFacade's exclusive lock and flush request. startTiming
 * stamps System.nanoTime into LockStats.nanoTime before releasing, and tryAcquireShared's zero
 * timeout makes it return false rather than wait.
 */
package org.elrotra.lock;

public class LockHelper
{
    public static void startTiming() {
        LockStats.nanoTime = System.nanoTime();
        LockFacade.releaseExclusive();
    }

    public static boolean tryAcquireShared() {
        return LockFacade.tryAcquire(0);
    }

    public static void releaseSharedLock() {
        LockFacade.acquireExclusive();
    }

    public static void lock() {
        LockFacade.acquireExclusive();
    }

    public static void unlock() {
        LockFacade.releaseExclusive();
    }

    public static void requestExclusive() {
        LockFacade.requestFlush();
    }
}
