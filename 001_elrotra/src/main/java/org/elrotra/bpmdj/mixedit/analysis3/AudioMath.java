/*
 * Stateless numeric helpers for the analysis code: a logarithmic pitch scale, tempo, beat and
 * frame conversions, integer ratio and division helpers, and the perceptual weight curve that
 * Loudness uses for band widths. Several methods fix the sample rate at 44100.
 */
package org.elrotra.bpmdj.mixedit.analysis3;

public class AudioMath {
    /**
     * 440 divided by 2^(3/4), about 261.6; logOfA is the log of a sixteenth of it, four octaves
     * lower.
     */
    public final static double referencePitch = 440d / Math.pow(2d, 3d / 4d);
    private final static double logTwo = Math.log(2d);
    private final static double logOfA = -4d * logTwo + Math.log(referencePitch);
    /**
    * Value of log of the lowest frequency
    */
    public final static double logNormalizer = logOfA + Math.log(2d * Math.PI / 44100d);

    public static double fromLogDomain(double d) {
            return Math.exp(logTwo * d + logNormalizer);
    }

    /**
     * Counts octaves above referencePitch/16, so passing referencePitch gives 4. fromLogDomain
     * goes the other way but yields 2π·f/44100, an angular step per sample, not f itself.
     */
    public static double toLogDomain(double hz) {
            return (Math.log(2d * Math.PI * hz / 44100d) - logNormalizer) / logTwo;
    }

    /**
     * Calculates the index whereby the tempo is located in frames
     *
     * @param frameSize
     * @param bpm
     * @return
     */
    public static float scaleFrame(int frameSize, float bpm) {
        return scaleFrameBy(frameSize, bpm, 4f);
    }

    /**
     * Rounds log2(b/a) to a whole number: a=100 and b=290 give log2 2.9 ≈ 1.54, so the result is
     * 4.
     */
    public static double nearestPowerOfTwoRatio(double a, double b) {
        return Math.pow(2,
            Math.round(Math.log(b/a) / Math.log(2))
        );
    }

    /**
     * Tries every num/den with both in 2..8 and keeps the one closest to in_bpm/master_bpm in log
     * distance. For 120 and 60 the winner is the exact 4/2, so the result is 120*2/4 = 60.
     */
    public static int nearestRatio(int in_bpm, int master_bpm){
        int limit_up = 8;
        int limit_low = 2;
        double best_entropy = Double.POSITIVE_INFINITY;
        int best_num = 0, best_den = 0;
        boolean all_equal = true;
        final double target = Math.log((double)in_bpm / (double)master_bpm);
        for(int num=limit_low;num<=limit_up;num++)
        for(int den=limit_low;den<=limit_up;den++){
            double candidate_entropy = Math.abs(target - Math.log((double)num/(double)den));
            if(candidate_entropy < best_entropy){
                // Set only when a better candidate appears: true if that candidate is 1:1 or beat
                // the previous best by less than a factor of three.
                all_equal = num == den || candidate_entropy > best_entropy / 3.0; 
                best_entropy = candidate_entropy;
                best_num = num;
                best_den = den;
            }
        }
        // A zero bpm on either side makes target infinite, so no candidate wins and best_num stays
        // 0.
        if(all_equal || best_num == 0){
            if(master_bpm == 0) return in_bpm;
            else return master_bpm;
        }
        else return in_bpm * best_den / best_num;
    }

    /**
     * Gives the same result as i % m, moved up into 0..m-1: for -7 and 3, j is -1 and becomes 2.
     */
    public static int positiveModulo(int i, int m) {
        int j = i - ((i / m) * m);
        if (j < 0) j = j + m;
        return j;
    }

    /**
     * Rounds toward negative infinity for positive b: -7/2 truncates to -3, and -6 > -7, so the
     * result is -4.
     */
    public static int floorDivide(int a, int b){
        int d = a / b;
        if(d * b > a){
            return d - 1;
        }
        else return d;
    }

    /**
     * Multiplies in long so ratio*numerator cannot overflow before the division.
     */
    public static int scaleRatio(int ratio, int numerator, int denominator){
        long d = (long)ratio;
        d *= numerator;
        return (int)(d / (long)denominator); 
    }

    /**
     * Calculates the index whereby the tempo is located in frames
     *
     * @param frameSize
     * @param bpm
     * @param resolution
     * @return
     */
    public static float scaleFrameBy(int frameSize, float bpm, float resolution) {
        return tempoFromPeriod(frameSize, bpm) * resolution;
    }

    /**
     * Calculates the tempo from beat number
     *
     * @param beats
     * @param rotationInSeconds
     * @return
     */
    public static float tempoFromBeats(float beats, float rotationInSeconds) {
        return 60f * rotationInSeconds / beats;
    }

    /**
     * Calculates at which frame the next beat occurs Frames are in 44100Hz
     *
     * @param beats
     * @return
     */
    public static int framesPerBeat(float beats) {
        return beatsToFrames(beats, 44100f);
    }

    public static int beatsToFrames(float beats, float hertz) {
        // Equals 240*hertz/beats, truncated; framesPerBeat(120) is 88200.
        return (int) (tempoFromBeats(beats, hertz) * 4f);
    }

    public static double millisFor(double hertz, double value) {
        return value * hertz / 1000d;
    }

    public static double samplesToMillis(double samples){
        return millisFor(44100d, samples);
    }

    public static float tempoFromPeriod(float frameSize, float movingYield) {
        return 60f * movingYield / frameSize;
    }

    public static double millisToSamples(double millis){
        return 44100d / millis;
    }

    public static double bpmToPeriodMillis(double bpm){
        return 60000d / bpm;
    }

    /**
     * Perceptual weight used for the loudness band widths
     * @param worms
     * @return
     */
    public static double perceptualWeight(double worms) {
        // Rises steadily with its argument and flattens out; 1000 gives about 8.45 + 0.06 = 8.51.
        return 13 * Math.atan(0.00076 * worms) + 3.5 * (Math.atan(Math.pow(worms / 7500, 2)));
    }
}
