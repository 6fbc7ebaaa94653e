package org.elrotra.lock;

/**
 * Per-thread usage rate that decays with a half-life of baseRate milliseconds.
 */
final class LockState implements Comparable
{
    Thread owner;

    // decayed rate at which this thread used the lock.
    private double rate = 1.0;

    // Read lock hold count, including nested locks.
    int count;

    static double baseRate = 200.0;

    /**
     * Negative, so exp(elapsed*decayFactor) falls from 1 toward 0; after 200 ms it is 0.5.
     */
    private static double decayFactor =
            Math.log(0.5) / (baseRate*1000000.0);

    private long lastTime;

    /**
     * Decays the rate up to dt; if took, adds the use since the last update.
     */
    public double decayedRate(long dt, boolean took) {
        if(dt == lastTime) return rate;
        // lastTime starts at 0, so the first call decays the initial 1.0 almost to zero.
        double factor = Math.exp(((double)(dt-lastTime))*decayFactor);
        rate *= factor;
        lastTime = dt;
        // A hold counts as full use over the interval, so the rate moves toward 1.0.
        if(took) rate += 1.0 - factor;
        return rate;
    }

    public long waitNanos(long dt, boolean took, double load) {
        double r = decayedRate(dt, took) ;
        if(r < load) return 0L;
        // Time until the rate decays down to load. Example: r=1, load=0.5 gives one half-life, 200
        // ms.
        return (long)(Math.log(load/r)/decayFactor);
    }

    LockState(boolean addOwner) {
        if(addOwner) 
            owner = Thread.currentThread();
    }

    /**
     * Throws NullPointerException for a state with no owner, such as the reader group state.
     */
    public int compareThreads(LockState rs) {
        long id = owner.getId();
        long otherId = rs.owner.getId();
        if(id < otherId) return -1;
        if(id > otherId) return 1;
        return 0;
    }

    @Override
    public int compareTo(Object other) {return compareThreads((LockState) other);}
}
