/*
 * Smoothed counter: valueAt blends value toward pending with a 200 ms half-life over nanosecond
 * timestamps, so value 0 and pending 1 give 0.5 after 200 ms.
 */
package org.elrotra.lock;

final class DecayCounter
{
    double value = 0.0;

    static double halfLifeMillis = 200.0;

    /**
     * Computed once at class initialization from the starting halfLifeMillis, so later assignments
     * to halfLifeMillis do not change it.
     */
    private static double decayRate =
            Math.log(0.5) / (halfLifeMillis*1000000.0);

    private long lastTime;

    int pending;

    public double valueAt(long dt) {
        if(dt == lastTime) return value;
        double factor = Math.exp((double)(dt - lastTime)*decayRate);
        value *= factor;
        lastTime = dt;
        value += (double) pending * (1.0 - factor);
        return value;
    }

    void record(long dt, int p) {
        valueAt(dt);
        pending += p;
    }
}
