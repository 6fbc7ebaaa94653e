/*
 * Aligns the two clips of a crossfade by comparing their PixelProfiles. The constructor builds one
 * profile per side, so it throws LayoutException when either side has no usable file.
 * computeOffset correlates from the transition's stored positions. alignAt first searches
 * whole-beat positions for the pair whose six-row profiles differ least, then refines the second
 * position with correlate. correlate sums the FFT cross-correlation of the three colour bytes and
 * returns the peak lag in beats. pixelDistance is the per-pixel metric, also used by
 * PixelProfile's period detection.
 */
package org.elrotra.bpmdj.mixedit.analysis4;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.dsp.fft.ComplexArray;
import org.elrotra.dsp.fft.FFT;

public class TransitionPlanner {

    /**
     * The crossfade supplies both sides' lengths, the ratio, the lock state and the transition
     * values.
     */
    private final Crossfade track;
    public final PixelProfile first;
    public final PixelProfile second;

    public TransitionPlanner(Crossfade track) throws LayoutException {
        this.track = track;
        this.first = new PixelProfile(track.leftSide);
        this.second = new PixelProfile(track.rightSide);
    }

    public float computeOffset() {
        // Passes the transition's getType and getFromCue values as the start positions a and b.
        return offsetFor(track.track.getType(), track.track.getFromCue());
    }

    private float offsetFor(long a, long b) {
        // When locked, both windows are measured in the right side's length.
        if (track.isLocked()) {
            return correlate(a, track.rightSide.getLength(), b, track.rightSide.getLength());
        } else {
            return correlate(a, track.leftSide.getLength(), b, track.rightSide.getLength());
        }
    }

    // cross-correlates the three colour channels of both profiles via FFT
    private float correlate(long a, int len1, long b, int len2) {
        // TLen is the ratio rounded up and sets the number of beats in the first window, sampled
        // at 384 entries per beat. The second window adds 8 beats of margin, so lags up to 8 beats
        // either way fit. For example, a ratio of 3.2 gives TLen 4, bufLength 1536 and bufLength2
        // 4608.
        int TLen = (int) Math.ceil(track.getRatio());
        int nrElements = 384;
        int dTST = (int) (TLen * nrElements);
        int TLen1 = TLen * len1;
        int TLen2 = TLen * len2;
        int correctWrapAfter = 8;
        int correctWrapThreshold = correctWrapAfter / 2;
        int drwaso = TLen1;
        // sample1 and sample2 are the index spans of the two windows after scaling; extractChannel
        // spreads each buffer length over them.
        int sample1 = (int) (drwaso * first.scale);
        int dist1 = TLen2 + correctWrapAfter * len2;
        int sample2 = (int) (dist1 * second.scale);
        int bufLength = dTST;
        int bufLength2= (correctWrapAfter + TLen) * nrElements;
        int size = FFT.sizeFor(bufLength2);
        double[] buf1 = new double[size];
        double[] buf2 = new double[size];
        int samplePos1 = first.toIndex(a);
        // The second window starts 4 lengths (correctWrapThreshold) before b, so a lag of zero
        // means b is 4 beats late.
        int samplePos2 = second.toIndex(b - len2 * correctWrapThreshold);
        ComplexArray out1 = new ComplexArray(size);
        ComplexArray out2 = new ComplexArray(size);
        ComplexArray result = new ComplexArray(size);
        ComplexArray time = new ComplexArray(size);
        double[] xcorr = new double[size];
        FFT transform = new FFT(size);
        for (int i = 0; i < 3; i++) {
            first.extractChannel(buf1, i, samplePos1, sample1, bufLength);
            second.extractChannel(buf2, i, samplePos2, sample2, bufLength2);
            transform.forward(buf1, out1);
            transform.forward(buf2, out2);
            // Both spectra are scaled by 1/size before they are multiplied.
            double f = 1d / size;
            out1.scale(f);
            out2.scale(f);
            double tmp;
            // Each bin of the first spectrum is multiplied by the conjugate of the second, which
            // gives the cross-correlation after the inverse transform. j starts at 1, so bin 0 of
            // result is never written.
            for (int j = 1; j < size; j++) {
                double a1 = out1.real[j];
                double b1 = out1.imag[j];
                double a2 = out2.real[j];
                double b2 = -out2.imag[j];
                tmp = a1 * a2 - b1 * b2;
                b1 = a1 * b2 + a2 * b1;
                a1 = tmp;
                result.real[j] = a1;
                result.imag[j] = b1;
            }
            transform.inverse(result, time);
            // The three channels' correlations are added into one curve.
            for (int j = 0; j < size; j++) {
                xcorr[j] += time.real[j];
            }
        }
        double maxCorr = Double.NEGATIVE_INFINITY;
        int maxCorrPos = 0;
        // Only lags from -3072 to +3072 (8 beats of 384 entries) are searched; negative lags read
        // from the top of the circular result.
        int extra = nrElements * correctWrapAfter;
        for (int j = -extra; j <= extra; j++) {
            double val = xcorr[j < 0 ? j + size : j];
            if (val > maxCorr) {
                maxCorr = val;
                maxCorrPos = j;
            }
        }
        // The peak lag is converted to beats, shifted by the 4-beat start offset and negated. For
        // example, a peak at -768 gives -2 + 4 = 2 and returns -2.0.
        double time2 = maxCorrPos;
        time2 /= (double) nrElements;
        time2 += correctWrapThreshold;
        return -(float) time2;
    }

    public SongCollection alignAt(int crossfadeStart, int a) {

        // height is the ratio rounded up and sets the number of beats compared per candidate pair.
        int height = (int) Math.ceil(track.getRatio());
        int offset = a - height * track.rightSide.getLength();
        int[][] leftProfile = first.computeProfile();
        int[][] rightProfile = second.computeProfile();
        int minPoint1 = (int) Math.ceil((double) crossfadeStart / track.leftSide.getLength());
        // The left candidates run from the first whole beat at or after crossfadeStart up to
        // tempo/length; the range is empty when that is not larger.
        int maxPoint1 = Math.max(track.leftSide.current.tempo / track.leftSide.getLength(), minPoint1);
        int minPoint2 = (int) Math.floor((double) offset / track.rightSide.getLength());
        // When minPoint2 is 0 or more, the right candidates run from 0 to minPoint2 - 1; when it
        // is negative, maxPoint2 equals it and no pair is tried. With no pair tried, the minimum
        // points are kept.
        int maxPoint2 = Math.min(0, minPoint2);
        int bestPoint1 = minPoint1;
        int bestPoint2 = minPoint2;
        int bestPointCost = Integer.MAX_VALUE;
        int lrLen1 = leftProfile[0].length;
        int lrLen2 = rightProfile[0].length;
        // The cost is the sum of absolute differences over six rows and height beats; a beat that
        // lies outside one profile costs the other profile's value.
        for (int p1 = minPoint1; p1 < maxPoint1; p1++) {
            for (int p2 = maxPoint2; p2 < minPoint2; p2++) {
                int sum = 0;
                for (int i = 0; i < 6; i++) {
                    int[] profile1 = leftProfile[i];
                    int[] profile2 = rightProfile[i];
                    for (int k = 0; k < height; k++) {
                        int n1 = p1 + k;
                        int n2 = p2 + k;
                        if (n1 >= 0 && n1 < lrLen1) {
                            if (n2 >= 0 && n2 < lrLen2) {
                                sum += Math.abs(profile1[n1] - profile2[n2]);
                            } else {
                                sum += profile1[n1];
                            }
                        } else {
                            if (n2 >= 0 && n2 < lrLen2) {
                                sum += profile2[n2];
                            }
                        }
                        // The break only leaves the beat loop for the current row; the sum is
                        // already larger than the best, so the result stays the same.
                        if (sum > bestPointCost) {
                            break;
                        }
                    }
                }
                if (sum < bestPointCost) {
                    bestPointCost = sum;
                    bestPoint1 = p1;
                    bestPoint2 = p2;
                }
            }
        }
        // Beat indices are turned back into clip time with each profile's clip length.
        bestPoint1 *= first.offset;
        bestPoint2 *= second.offset;
        // The second position is refined by the correlation lag in beats, scaled by the right
        // clip's length; the score field carries the ratio.
        float corrected = bestPoint2 + offsetFor(bestPoint1, bestPoint2) * second.offset;
        return new SongCollection(bestPoint1, (int) corrected, track.getRatio());
    }

    /**
     * Sums the absolute differences of the three low bytes, from 0 to 765; 0x102030 against
     * 0x0F2234 gives 1 + 2 + 4 = 7.
     */
    public static int pixelDistance(int pixel1, int pixel2) {
        return Math.abs(((pixel1 >> 16) & 0xff) - ((pixel2 >> 16) & 0xff)) +
               Math.abs(((pixel1 >> 8) & 0xff) - ((pixel2 >> 8) & 0xff)) +
               Math.abs((pixel1 & 0xff) - (pixel2 & 0xff));
    }

}
