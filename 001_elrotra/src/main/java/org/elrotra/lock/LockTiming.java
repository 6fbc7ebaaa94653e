/*
 * Static wrappers over LockFacade's shared lock; releaseTimed stamps LockStats.nanoTime before
 * releasing.
 */
package org.elrotra.lock;

public class LockTiming {
    public static void releaseTimed() {
        LockStats.nanoTime = System.nanoTime();
        LockFacade.releaseShared();
    }
    public static void acquireTimed() {
        LockFacade.acquireShared();
    }
}
