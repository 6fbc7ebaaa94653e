/*
 * Maps dB values onto a curve x → exp(slope·x + offset) + floor. The curve is fitted so that x=0
 * gives amplitude 0, x=0.5 the lower bound's amplitude and x=1 the upper bound's. fromDecibels
 * inverts it, so by default -15 dB maps to 0.5 and 0 dB maps to 1.
 */
package org.elrotra.bpmdj.mixedit.analysis3;

public final class DecibelScale{
    private final double floor;
    private final double slope;
    private final double offset;

    public DecibelScale(double lowerBound, double upperBound){
        // The gap must exceed about 6 dB so the amplitude ratio r stays below 0.5 and 1 - 2r, a
        // divisor below, stays positive; 7 dB gives r ≈ 0.45.
        assert lowerBound <= upperBound - 7;
        double a1x = dbToAmplitude(lowerBound);
        double a1  = dbToAmplitude(upperBound);
        double r = a1x / a1;
        double k = a1 * r * r / (1 - 2 * r);
        this.floor = -k;
        this.slope = Math.log((1 - r) / r) * 2;
        this.offset = Math.log(k);
    }

    public DecibelScale(){
        this(-15);
    }

    public DecibelScale(double lowerBound){
        this(lowerBound, 0);
    }

    public double fromDecibels(double rX){
        return inverseValue(dbToAmplitude(rX));
    }

    public double valueAt(double x){
        return Math.exp(slope * x + offset) + floor;
    }

    public double inverseValue(double rDecade){
        return (Math.log(rDecade - floor) - offset) / slope;
    }

    public static double clampDb(double a, double threshold) {
        double x = toDb(a);
        if(x < threshold) return threshold;
        else return x;
    }

    public static double dbToAmplitude(double db){
        return Math.exp(db * dbPerNeper);
    }

    public static double toDb(double a1){
        return Math.log(a1) / dbPerNeper;
    }

    private static final double dbPerNeper = Math.log(10) / 20;
}
