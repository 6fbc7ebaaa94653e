/*
 * Reentrant read/write lock built on the object monitor that throttles threads by how much they
 * use it. Each thread's LockState, and the readers' shared readerState, keep a use rate that
 * decays with a 200 ms half-life. A thread whose rate is above the share from currentLoad waits
 * until the rate decays. Writers that cannot enter at once queue in waitQueue. When the lock
 * frees, grantNext hands it to the queued thread with the lowest rate, or to waiting readers if
 * their group rate is lower.
 */
package org.elrotra.lock;

import java.util.Iterator;
import java.util.TreeSet;

public class RwLock
{
    /**
     * Shared state of the readers as a group.
     */
    private final LockState readerState = new LockState(false);

    /**
     * Writers waiting for ownership, ordered by thread id; selectNext scans all of them for the
     * lowest rate.
     */
    private final TreeSet waitQueue = new TreeSet();

    /**
     * True while the readers hold the lock.
     */
    boolean readGranted;

    /**
     * Counts readers blocked in awaitReadGrant; grantNext considers handing over to readers only
     * when this is above zero.
     */
    private int waitingWriters;

    /**
     * Number of reader holds while readGranted; the release that brings it to zero in
     * releaseReadWait calls unlockShared.
     */
    private int writeCount;
    /**
     * Decayed count of active readers.
     */
    DecayCounter readRate = new DecayCounter();

    /**
     * Decayed count of active and waiting writers.
     */
    DecayCounter writeRate = new DecayCounter();

    private final ThreadLocal threadState = new LockStateLocal(this);
    private Thread owner;
    int holdCount;

    /*
     * Write lock is granted at once if there is no owner and the
     * readers don't hold the lock. Otherwise the request is put in
     * the queue until the thread is selected as the new owner.
     */
    synchronized boolean lockWrite(int tryTime)
    {
        Thread t = Thread.currentThread();
        if(owner == t) {
            holdCount++;
            return true;
        }
        // Counts this thread as an active or waiting writer in the load estimate; undone below if
        // the wait fails.
        writeRate.record(System.nanoTime(),1);
        if(!awaitLock(tryTime)) {
            writeRate.record(System.nanoTime(), -1);
            return false;
        }
        return true;
    }

    /**
     * Runs with the monitor held, because its only callers are synchronized and wait requires the
     * monitor. It first throttles on the thread's own rate, then either takes ownership directly
     * or queues. A tryTime of 0 fails instead of waiting, and -1 waits without limit.
     */
    private boolean awaitLock(int tryTime) {
        Thread t = Thread.currentThread();
        LockState ls = (LockState) threadState.get();
        if(!awaitRead(ls, tryTime))
            return false;

        if(owner == null && !readGranted) {
            ls.decayedRate(System.nanoTime(), false);
            owner = t;
            holdCount++;
            return true;
        } else {
            if (tryTime == 0) return false;
            if (tryTime == -1) tryTime = 0;
            waitQueue.add(ls);
            while(true) {
                try {
                    long start = System.currentTimeMillis();
                    wait(tryTime);
                    long stop = System.currentTimeMillis();
                    // Each wait restarts with the full tryTime, so the loop ends by timeout only
                    // when a single wait lasts longer than tryTime.
                    if(tryTime != 0 && stop - start > tryTime) break;
                    if(owner == t) break;
                } catch(InterruptedException x) {x.printStackTrace();}
            }
            return owner == t;
        }
    }

    synchronized void unlockWrite() {
        if(--holdCount != 0) return;
        long dt = System.nanoTime();

        writeRate.record(dt, -1);
        LockState ls = (LockState) threadState.get();
        // Adds this hold to the thread's use rate, which lowers its priority in later selectNext
        // rounds.
        ls.decayedRate(dt, true);
        owner = null;
        // A thread that took read locks while writing keeps them: the lock passes straight to the
        // readers, with this thread counted as one of them.
        if(ls.count > 0) {
            grantRead();
        } else {
            grantNext(dt);
        }
    }

    /**
     * Hands the lock over to the readers.
     */
    private void grantRead() {
        markReadGranted();
        readRate.record(System.nanoTime(), 1);
        writeCount++;
        notifyAll();
    }


    private synchronized void unlockShared() {
        long dt = System.nanoTime();
        readerState.decayedRate(dt, true);
        readGranted = false;
        if(owner != null) {
            System.out.println("WTF, readlock unlocks while holding writelock ?");
        }
        grantNext(dt);
    }

    private void grantNext(long dt) {
        if(waitQueue.isEmpty() && waitingWriters == 0) return;

        LockState next = selectNext(dt);
        double rate = next == null ? Double.POSITIVE_INFINITY :
                next.decayedRate(dt, owner == next.owner);

        // Example: a readers' group rate of 0.3 against a best queued writer at 0.5 gives the lock
        // to the readers. If readers wait and nothing is queued, the rate is infinite and readers
        // win.
        if(waitingWriters > 0 && readerState.decayedRate(dt, readGranted) < rate) {
            markReadGranted();
        } else {
            // Write thread next.
            next.decayedRate(dt, false);
            owner = next.owner;
            waitQueue.remove(next);
            holdCount++;
        }
        notifyAll();
    }

    private LockState selectNext(long dt) {
        double best = Double.POSITIVE_INFINITY;
        LockState next = null;
        for(Iterator it = waitQueue.iterator(); it.hasNext();) {
            LockState ls = (LockState) it.next();
            double r = ls.decayedRate(dt, ls.owner == owner);
            // The strict comparison keeps the first of equal rates, which is the lowest thread id
            // in TreeSet order.
            if(r < best) {
                best = r;
                next = ls;
            }
        }
        return next;
    }

    /**
     * Readers enter at once when no thread owns the write lock. Otherwise they wait, counted in
     * waitingWriters, until grantNext or grantRead sets readGranted.
     */
    private synchronized boolean awaitReadGrant(long tryTime) {
        if(owner == null) {
            markReadGranted();
            return true;
        }
        if(tryTime == 0) return false;
        if(tryTime == -1) tryTime = 0;
        waitingWriters++;
        while(!readGranted) {
            try {
                long t0 = System.currentTimeMillis();
                wait(tryTime);
                long t1 = System.currentTimeMillis();
                if(tryTime != 0 && t1 - t0 > tryTime) 
                    break;
            } catch(InterruptedException x) {x.printStackTrace();}
        }
        waitingWriters--;
        return readGranted;
    }

    private void markReadGranted() {
        readerState.decayedRate(System.nanoTime(), false);
        readGranted = true;
    }

    /**
     * Reader acquire path: it counts the reader in readRate, throttles on the readers' shared
     * rate, then joins the current read grant or waits for one. Each failure removes the reader
     * from readRate again.
     */
    private synchronized boolean awaitWriteLock(int tryTime) {
        readRate.record(System.nanoTime(), 1);
        if(!awaitLockState(readerState, tryTime)) {
            readRate.record(System.nanoTime(), -1);
            return false;
        }
        if(!readGranted && !awaitReadGrant(tryTime)) {
            readRate.record(System.nanoTime(), -1);
            return false;
        }
        writeCount++;
        return true;
    }

    /**
     * Waits until ls grants us access.
     */
    private boolean awaitLockState(LockState ls, int tryTime) {
        long dt;
        while(true) {
            dt = System.nanoTime();
            double load = currentLoad(dt);
            // waitNanos is the time the rate needs to decay down to load; a rate twice the load
            // gives one half-life, 200 ms.
            long time = ls.waitNanos(dt, readGranted, load) / 1000000L;
            if(time <= 0) 
                return true;
            if(tryTime != -1 && time >= tryTime) 
                return false;
            try {
                wait(time);
            } catch(InterruptedException x) {x.printStackTrace();}
        }
    }

    /**
     * Returns the share of lock use one thread may have: the reader rate capped at 1 plus the
     * writer rate, raised to at least 1.1, then inverted. Example: readers at 0.5 and writers at 2
     * give 1/2.5 = 0.4, and an idle lock gives 1/1.1, about 0.91.
     */
    private double currentLoad(long dt)
    {
        readRate.record(dt, 0);
        writeRate.record(dt, 0);
        double rv = readRate.value;
        if(rv > 1.0) rv = 1.0;
        double load = rv + writeRate.value;
        if(load < 1.1) load = 1.1;
        return 1.0/load;
    }

    private boolean awaitRead(LockState ls, int tryTime) {
        long dt;
        while(true) {
            dt = System.nanoTime();
            long time = ls.waitNanos(dt, false, currentLoad(dt)) / 1000000L;
            if(time <= 0) return true;
            if(tryTime != -1 && time > tryTime) return false;
            try {
                wait(time);
            } catch(InterruptedException x) {x.printStackTrace();}
        }
    }

    private synchronized void releaseReadWait() {
        readRate.record(System.nanoTime(), -1);
        if(--writeCount == 0)
            unlockShared();
    }

    synchronized boolean lockRead(int tryTime) {
        LockState rs = (LockState) threadState.get();
        if(owner == Thread.currentThread() || rs.count > 0) {
            // already write locked/read locked by us,
            // or nested read lock, so just increment count.
            rs.count = rs.count + 1;
            return true;
        }
        if(!awaitWriteLock(tryTime)) return false;
        rs.count = rs.count + 1;
        return true;
    }

    synchronized void unlockRead() {
        LockState rs = (LockState) threadState.get();

        // While this thread owns the write lock, releasing its last read hold does not touch
        // writeCount; unlockWrite hands any remaining read holds to the readers instead.
        if(--rs.count == 0 && owner != Thread.currentThread()) {
            releaseReadWait();
        }
    }
}
