/*
 * Loads a clip's analysed data as packed ints and summarises it per beat, treating the three low
 * bytes of each int as red, green and blue. The constructor fills samples from AnalysisCache and
 * derives samplesPerBeat from the clip length. computeProfile averages each beat's colour bytes
 * and their spread into six rows, then smooths each row over one period. getPeriod runs
 * detectPeriod once, which compares the data with itself shifted by 2 to 32 beats, and caches the
 * result. extractChannel and toIndex feed the correlation in TransitionPlanner.
 */
package org.elrotra.bpmdj.mixedit.analysis4;

import org.elrotra.bpmdj.mixedit.analysis3.AudioData;
import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.render.AnalysisCache;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

public class PixelProfile {
    final int[] samples;
    /**
     * Clip length from getLength; TransitionPlanner multiplies beat indices by it to get back to
     * clip time.
     */
    int offset;
    /**
     * Number of sample entries per beat, from converting the clip length with the analysis data;
     * it may be fractional.
     */
    private float samplesPerBeat;
    /**
     * Factor from getSeconds, used by toIndex to turn a time into a sample index.
     */
    float scale;
    /**
     * Zero means the period has not been computed yet.
     */
    private int cachedPeriod = 0;

    /**
     * Throws before any field is set when the clip has no current file or the file cannot be
     * opened.
     */
    PixelProfile(Clip p) throws LayoutException {
        if (p.current == null || p.current.file == null) {
            throw new LayoutException();
        }
        if (AudioFile.open(p.current.file, true) == null) {
            throw new LayoutException();
        }
        offset = p.getLength();
        AudioData sn = AnalysisCache.analyse(p.current.file, p.isLooping(), false);
        scale = sn.getSeconds();
        samplesPerBeat = sn.toTime(offset);
        // The array is sized from the buffer limit, and the bulk get copies the buffer contents
        // into it.
        samples = new int[sn.samples.limit()];
        sn.samples.get(samples);
    }

    /**
     * The result has six rows of one value per whole beat: rows 0 to 2 are the mean of bits 16, 8
     * and 0, and rows 3 to 5 are their spread. For example, 1000 samples at 12.5 per beat give 80
     * beats, and beat 3 covers entries 37 to 49 (13 entries); a trailing partial beat is dropped.
     */
    public int[][] computeProfile() {
        int bpmtime = (int) (samples.length / samplesPerBeat);
        int[][] out = new int[6][bpmtime];
        for (int i = 0; i < bpmtime; i++) {
            int prevFrame = (int) (samplesPerBeat * i);
            int nextFrame = (int) (samplesPerBeat * (i + 1));
            int ranges = nextFrame - prevFrame;

            int sR = 0, sG = 0, sB = 0;
            for (int j = prevFrame; j < nextFrame; j++) {
                int pixel = samples[j];
                sR += (pixel >> 16) & 0xff;
                sG += (pixel >> 8) & 0xff;
                sB += pixel & 0xff;
            }
            // Integer means, so fractions are truncated.
            sR /= ranges;
            sG /= ranges;
            sB /= ranges;

            out[0][i] = sR;
            out[1][i] = sG;
            out[2][i] = sB;

            int sdR = 0, sdG = 0, sdB = 0;
            for (int j = prevFrame; j < nextFrame; j++) {
                int pixel = samples[j];
                sdR += Math.abs(sR - ((pixel >> 16) & 0xff));
                sdG += Math.abs(sG - ((pixel >> 8) & 0xff));
                sdB += Math.abs(sB - (pixel & 0xff));
            }
            // The sum of absolute deviations is divided by half the entry count, which gives about
            // twice the mean deviation; 13 entries divide by 6.
            sdR /= (ranges / 2);
            sdG /= (ranges / 2);
            sdB /= (ranges / 2);
            out[3][i] = sdR;
            out[4][i] = sdG;
            out[5][i] = sdB;
        }
        int tempoSize = getPeriod();
        if (tempoSize > 1) {
            // centred moving average over one period
            int tempoPad = (tempoSize / 2);
            for (int i = 0; i < 6; i++) {
                int tempoCorrect = 0;
                int[] tempo = new int[tempoSize];
                int[] cvals = out[i];
                int runner = 0;
                // The loop runs tempoPad extra steps and feeds zeros, so the last tempoPad entries
                // also get a value. Writes go to t - tempoPad, behind the read index, so
                // overwriting cvals in place never changes a value still to be read. For example,
                // with period 8 and pad 4, entry 0 gets the sum of entries 0 to 4 divided by 8,
                // because the empty ring slots count as zeros.
                for (int t = 0; t < bpmtime + tempoPad; t++) {
                    // Subtract the value that leaves the ring before adding the new one, so
                    // tempoCorrect always holds the sum of the last tempoSize inputs.
                    tempoCorrect -= tempo[runner];
                    int nt = t < bpmtime ? cvals[t] : 0;
                    tempoCorrect += nt;
                    tempo[runner++] = nt;
                    if (runner == tempoSize) {
                        runner = 0;
                    }
                    int dest = t - tempoPad;
                    if (dest >= 0 && dest < bpmtime) {
                        cvals[dest] = tempoCorrect / tempoSize;
                    }
                }
            }
        }
        return out;
    }

    // picks the lag whose pixel difference falls furthest below the running maximum
    private void detectPeriod() {
        // max is taken off the beat count so that i + b*samplesPerBeat stays inside samples for
        // the largest lag. sc is the running maximum of the sums, so eval is never positive and
        // the first lag always scores 0. For example, sums of 500, 300 and 450 for lags 2, 3 and 4
        // give evals 0, -200 and -50, and lag 3 wins. If no lag scores below 0, the default max/4
        // = 8 stays.
        int min = 2;
        int max = 32;
        int bpmtime = (int) (samples.length / samplesPerBeat) - max;
        int correctWrapAfter = (int) (bpmtime * samplesPerBeat);
        int best = 0;
        int sc = 0;
        int bestSolution = max / 4;
        for (int b = min; b <= max; b++) {
            int sum = 0;
            for (int i = 0; i < correctWrapAfter; i++) {
                int j = (int) (i + b * samplesPerBeat);
                int pixel1 = samples[i];
                int pixel2 = samples[j];
                sum += TransitionPlanner.pixelDistance(pixel1, pixel2);
            }
            if (sum > sc) {
                sc = sum;
            }
            int eval = sum - sc;
            if (eval < best) {
                best = eval;
                bestSolution = b;
            }
        }
        cachedPeriod = bestSolution;
    }

    /**
     * The result is cached, so detection runs only on the first call that finds cachedPeriod at 0.
     */
    public int getPeriod() {
        if (cachedPeriod > 0) {
            return cachedPeriod;
        } else {
            if (samples == null) {
                return cachedPeriod = 8;
            } else {
                detectPeriod();
                // The detected lag is halved until it is no more than one eighth of the total
                // beats (rounded up), with 8 as the lowest cap. For example, 100 beats give a cap
                // of 12, and a lag of 32 becomes 16 and then 8.
                int correctWrapAfter = (int) Math.ceil(samples.length / samplesPerBeat);
                int minPeriodSize = correctWrapAfter / 8;
                if (minPeriodSize < 8) {
                    minPeriodSize = 8;
                }
                while (cachedPeriod > minPeriodSize) {
                    cachedPeriod /= 2;
                }
                return cachedPeriod;
            }
        }
    }

    /**
     * Fills out with nrElements evenly spaced picks from samplesPerBeat entries starting at
     * offset, taking byte idx (0 is bits 0-7, 2 is bits 16-23). For example, 768 entries over 384
     * elements take every second entry. Positions at or below 0, or past the end, give 0. The
     * parameters shadow the fields of the same names.
     */
    void extractChannel(double[] out, int idx, int offset, int samplesPerBeat, int nrElements) {
        final int shift = 8 * idx;
        for (int i = 0; i < nrElements; i++) {
            int pos = offset + (i * samplesPerBeat) / nrElements;
            int value = 0;
            if (pos > 0 && pos < samples.length) {
                value = (samples[pos] & (0xff << shift)) >> shift;
            }
            out[i] = value;
        }
    }

    /**
     * Truncates time multiplied by scale to an int index.
     */
    public int toIndex(long time) {
        return (int) (time * scale);
    }
}
