/*
 * Runs two identical second-order recursive stages in series on a stereo pair, one sample pair per
 * process call. Stage one reads the in history and writes the fb history. Its new output is then
 * shifted into the out1/out2 history, which stage two filters into outLeft or outLeftAlt and the
 * right-hand pair. Both stages share the five coefficients from setCoefficients; while these are
 * all zero, every output is zero.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * This class implements the biquad filter. The equation implemented is: y_n = b_0*x_n + b_1 x_{n-1} + b_2 x_{n-2} -
 * a_1 y_{n-1} - a_2*y_{n-2}
 * <p/>
 * Two such stages run in cascade on a left and a right channel. The flip flag alternates between the two sets of
 * state variables on each call to process.
 */

public class BiquadFilter {

    /**
     * The newest stage-two output lands in outLeft/outRight when a call finds flip true, and in
     * outLeftAlt/outRightAlt otherwise. So after a call, flip false means read outLeft and flip
     * true means read outLeftAlt.
     */
    public float outLeft;
    public float outLeftAlt;
    public float outRight;
    public float outRightAlt;
    public boolean flip = false;
    /**
     * Each history is kept in two slots whose roles swap on each call instead of shifting: the
     * slot holding the sample from two calls ago is overwritten with the newest one.
     */
    private float inLeft1;
    private float inLeft2;
    private float inRight1;
    private float inRight2;
    private float outLeft1;
    private float outLeft2;
    private float outRight1;
    private float outRight2;
    private float fbLeft1;
    private float fbLeft2;
    private float fbRight1;
    private float fbRight2;
    private float coefA1;
    private float coefA2;
    private float coefB0;
    private float coefB1;
    private float coefB2;

    /**
     * Resets the filter
     */

    public void reset() {
        inLeft1 = 0f;
        inLeft2 = 0f;
        inRight1 = 0f;
        inRight2 = 0f;
        outLeft1 = 0f;
        outLeft2 = 0f;
        outRight1 = 0f;
        outRight2 = 0f;
        fbLeft1 = 0f;
        fbLeft2 = 0f;
        outLeft = 0f;
        outLeftAlt = 0f;
        fbRight1 = 0f;
        fbRight2 = 0f;
        outRight = 0f;
        outRightAlt = 0f;
    }

    /**
     * Perform one cycle of bi-quad filtering.
     */
    public void process(float newL, float newR) {
        float tempLeft;
        float tempRight;
        if (flip) {
            flip = false;
            // The b2 term is taken before the slot is overwritten, since slot 1 still holds
            // x_{n-2} here and receives x_n next.
            tempRight = coefB2 * inRight1;
            tempLeft = coefB2 * inLeft1;
            inRight1 = newR;
            inLeft1 = newL;
            fbRight1 = coefB0 * inRight1 + coefB1 * inRight2 + tempRight - coefA1 * fbRight2 - coefA2
                    * fbRight1;
            fbLeft1 = coefB0 * inLeft1 + coefB1 * inLeft2 + tempLeft - coefA1 * fbLeft2 - coefA2
                    * fbLeft1;
            // Stage one's result becomes stage two's input; its oldest term is saved first for the
            // same reason.
            tempRight = coefB2 * outRight1;
            tempLeft = coefB2 * outLeft1;
            outRight1 = fbRight1;
            outLeft1 = fbLeft1;
            // Here outRightAlt holds the previous output, and outRight, read before being
            // overwritten, holds the one before that.
            outRight = coefB0 * outRight1 + coefB1 * outRight2 + tempRight - coefA1 * outRightAlt
                    - coefA2 * outRight;
            outLeft = coefB0 * outLeft1 + coefB1 * outLeft2 + tempLeft - coefA1 * outLeftAlt - coefA2
                    * outLeft;
        } else {
            flip = true;
            // Mirror of the branch above, with slot 2 taking the newest values.
            tempRight = coefB2 * inRight2;
            tempLeft = coefB2 * inLeft2;
            inRight2 = newR;
            inLeft2 = newL;
            fbRight2 = coefB0 * inRight2 + coefB1 * inRight1 + tempRight - coefA1 * fbRight1 - coefA2
                    * fbRight2;
            fbLeft2 = coefB0 * inLeft2 + coefB1 * inLeft1 + tempLeft - coefA1 * fbLeft1 - coefA2
                    * fbLeft2;
            tempRight = coefB2 * outRight2;
            tempLeft = coefB2 * outLeft2;
            outRight2 = fbRight2;
            outLeft2 = fbLeft2;
            outRightAlt = coefB0 * outRight2 + coefB1 * outRight1 + tempRight - coefA1 * outRight
                    - coefA2 * outRightAlt;
            outLeftAlt = coefB0 * outLeft2 + coefB1 * outLeft1 + tempLeft - coefA1 * outLeft - coefA2
                    * outLeftAlt;
        }
    }

    /**
     * a1 and a2 are subtracted in process, so pass them with the sign of the difference equation,
     * not negated.
     */
    public void setCoefficients(float coefA1, float coefA2, float coefB0, float coefB1, float coefB2) {
        this.coefA1 = coefA1;
        this.coefA2 = coefA2;
        this.coefB0 = coefB0;
        this.coefB1 = coefB1;
        this.coefB2 = coefB2;
    }
}
