/*
 * Process-wide lock front end over one static RwLock. Shared holds wait without limit, and each
 * successful exclusive acquire marks a pending flush. requestFlush asks for
 * CacheEngine.applyDefaultLevel to run when the outermost exclusive hold is next released. That
 * flush runs while the write lock is still held, before unlockWrite.
 */
package org.elrotra.lock;

import org.elrotra.engine.core.CacheEngine;

public final class LockFacade
{

    private static final RwLock lock = new RwLock();
    private static boolean flushing = false;
    private static boolean pendingFlush = false;
    private static boolean flushRequested = false;


    public static void acquireShared()
    {
        lock.lockRead(-1);
    }

    static boolean tryAcquire(int timeout)
    {
        boolean ret = lock.lockWrite(timeout);
        // Only a successful acquire arms the flush, so a timed-out attempt never leads to
        // applyDefaultLevel.
        if(ret) markPending();
        return ret;
    }

    private static void markPending() {
        pendingFlush = true;
    }

    public static void acquireExclusive()
    {
        lock.lockWrite(-1);
        markPending();
    }

    // On release of the outermost write hold, runs a requested flush once.
    public static void releaseExclusive()
    {
        if(lock.holdCount == 1 && !flushing && pendingFlush)
        {
            flushing = true;
            if(flushRequested)
            {
                CacheEngine c = CacheEngine.instance;
                if(c != null)
                    c.applyDefaultLevel();
                flushRequested = false;
            }
            flushing = false;
            pendingFlush = false;
        }
        lock.unlockWrite();
    }

    public static void releaseShared()
    {
        lock.unlockRead();
    }

    public static void requestFlush()
    {
        flushRequested = true;
    }
}
