package org.elrotra.bpmdj.mixedit.curves;

/**
 * Maps the volume of a fading deck onto the cutoff of its filter. The cutoff is given in octaves
 * of the log domain (2 to 10.2, as the resonant filter takes it). low and current are fractions of
 * that range at silence and at full volume; ratio bends the way between them (1 is straight).
 */
public final class CutoffCurve {

    private static final double MIN_CUTOFF = 2.0;
    private static final double MAX_CUTOFF = 10.2;

    public double low;
    public double ratio;
    public double current;
    private double max = 32767.0;
    private double exponent = 1.0;

    public void configure(double max, double low, double ratio, double current) {
        this.max = max;
        this.low = low;
        this.ratio = ratio;
        this.current = current;
        this.exponent = ratio > 0 ? ratio : 1.0;
    }

    public double cutoffAt(int volume) {
        double x = Math.pow(volume / max, exponent);
        double fraction = low + (current - low) * x;
        return MIN_CUTOFF + (MAX_CUTOFF - MIN_CUTOFF) * fraction;
    }
}
