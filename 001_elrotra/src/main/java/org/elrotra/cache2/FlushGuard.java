package org.elrotra.cache2;

/**
 * counts the clients holding a page set; a requested compaction runs once none are held.
 */
class FlushGuard {
    int refCount;
    boolean flushRequested;
    final PageStore owner;

    FlushGuard(PageStore owner) {
        this.owner = owner;
        this.refCount = 0;
        this.flushRequested = false;
    }

    synchronized void increment() {
        refCount++;
    }

    synchronized void decrement() {
        refCount--;
        // The last release runs any compaction requested while the set was held.
        if (refCount == 0) {
            flushIfIdle();
        }
    }

    /**
     * A second request while one is pending changes nothing; the pending one covers it.
     */
    synchronized void requestFlush() {
        if (flushRequested) {
            //don't request again
            return;
        }
        // can only write stuff back when no clients are using the index
        flushRequested = true;
        flushIfIdle();
    }

    private void flushIfIdle() {
        // Clears the request before compacting so one request yields one compaction.
        if (refCount == 0 && flushRequested) {
            flushRequested = false;
            owner.compact();
        }
    }


}
