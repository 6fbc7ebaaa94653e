/*
 * Models a sound's spectrum as 30 band energies and rates its loudness against a built-in
 * reference spectrum, DEFAULT. loudness() divides DEFAULT's weighted loudness by this object's.
 * weightedLoudness() reads only bands 0 to 23, weights each band by bandWidth (a difference of
 * AudioMath.perceptualWeight values) and compares it with DEFAULT's energy in the same band.
 * REFERENCE_DB_LEVELS must stay declared above DEFAULT, because static fields initialize in
 * textual order and createDefault reads the table.
 */
package org.elrotra.bpmdj.mixedit.analysis.loudness;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.analysis3.DecibelScale;

/**
 * <p>
 * A Loudness essentially is a list of energies for 30 frequency bands, with
 * an overall loudness rating relative to a default profile.
 * </p>
 */
public class Loudness {
    /**
     * Indexed 0 to 29; bandLevel accepts any of them, but the loudness rating ignores the top six.
     */
    public final float bandEnergies[] = new float[30];
    /**
     * Reference levels of the default loudness profile
     */
    private static final double REFERENCE_DB_LEVELS[] = new double[]{
        6.302060910322266E08,
        2.717547865151367E08,
        1.9127432390437317E08,
        1.4483581371725845E08,
        1.1412589759754944E08,
        9.970969690962982E07,
        8.293662314419651E07,
        7.60223751577673E07,
        7.192546666046715E07,
        6.796380660442257E07,
        6.483100999993205E07,
        6.0210053984416366E07,
        5.519035403829217E07,
        5.037273471287656E07,
        4.521322193365526E07,
        4.0449021266721696E07,
        3.605905787194109E07,
        3.258475512067783E07,
        3.169996356170726E07,
        2.790125994313568E07,
        2.434983769835031E07,
        2.1221896047074497E07,
        1.8144156423223928E07,
        1.3437052725711439E07,
        1.0490531334342642E07,
        8.842910499194216E06,
        7.219603775037177E06,
        5.2339213862465685E06,
        3.6848120568045443E06,
        2.65408659776271E06
    };
    /**
     * The default loudness profile
     */
    public static final Loudness DEFAULT = createDefault();

    /**
     * The loudness of the default profile relative to this one
     *
     * @return A loudness measure.
     */
    public float loudness() {
        // For DEFAULT itself every band ratio is 1, so its weighted loudness is 1 and this returns
        // the reciprocal of this object's weighted loudness: doubling every band gives 0.5.
        return DEFAULT.weightedLoudness() / weightedLoudness();
    }

    public static double bandWidth(int idx){
        // Splits 0..22050 into 32 equal integer slices; for idx 0 the slice is 0..689, with the
        // lower edge raised to 40 before weighting.
        final int from = (int) (22050 * idx / 32);
        final int to = (int) (22050 * (1+idx) / 32);
        return AudioMath.perceptualWeight(to) -
               AudioMath.perceptualWeight(from<40?40:from);
    }

    public int bandLevel(int idx) {
        double r = DecibelScale.toDb(bandEnergies[idx]);
        // toDb of a zero energy is negative infinity, so the floor keeps the short cast
        // meaningful.
        if(r < -1000) r = -1000;
        return (short) r;
    }

    private static Loudness createDefault() {
        Loudness loudness = new Loudness();
        for (int i = 0; i < loudness.bandEnergies.length; i++) {
                loudness.bandEnergies[i] = (float) (REFERENCE_DB_LEVELS[i] / 5828d);
        }
        return loudness;
    }

    private float weightedLoudness() {
        final Loudness reference = DEFAULT;
        float l = 0;
        double totalW = 0;
        for (int idx = 0; idx < 24; idx++) {
            final double w = bandWidth(idx);
            totalW += bandEnergies[idx] * w;
        }
        for (int idx = 0; idx < 24; idx++) {
            double energy = bandEnergies[idx];
            final double w = bandWidth(idx);
            // All-zero energies make totalW zero, and this then yields NaN.
            l += energy / reference.bandEnergies[idx] * energy * w / totalW;
        }
        return l;
    }
}
