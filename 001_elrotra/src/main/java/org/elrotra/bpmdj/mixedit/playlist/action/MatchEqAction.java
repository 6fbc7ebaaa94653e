/*
 * Fits the EQ of each track that has analysis data toward the average level of all analysed
 * tracks, band by band. bandsOf fetches a track's band levels from the primary editor cache.
 * execute sums those levels as amplitudes, averages them and passes each average through
 * DecibelScale.clampDb. It then fits each track's EQ to the difference and shifts all fitted EQs
 * by the median result.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.analysis3.DecibelScale;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.EqSettings;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.math.ArrayStats;
import org.elrotra.lock.LockHelper;

/** Matches the EQ of every analysed track to the average spectrum of all of
 *  them, then shifts every track by the median of the results. */
public class MatchEqAction extends EqArrayAction {
    public MatchEqAction() {
        super(S.action_match_eq);
    }

    /**
     * Returns null for a missing clip, a clip with no current value, or one with no cached
     * analysis; such tracks are skipped.
     */
    private static int[] bandsOf(Clip clip) {
        if (clip == null)
            return null;
        if (clip.current == null)
            return null;
        AnalysisResult aly = EditorContext.primary.cache.getFor(clip.source);
        if (aly == null)
            return null;
        return aly.getInts();
    }

    @Override
    public void execute() {
        LockHelper.releaseSharedLock();

        // get all songs
        int segments = reference.getSegmentCount();

        // create all necessary arrays
        EqSettings[] uis = new EqSettings[segments];
        int[][] analyses = new int[segments][];
        // Sized for 32 bands, the count the clamp loop below walks.
        float[] averages = new float[32];

        // Analysed tracks are packed to the front of uis and analyses, so only indices below
        // takenSegments are filled.
        int takenSegments = 0;
        for (int segment = 0; segment < segments; segment++) {
            Clip clip = reference.getTrack(segment * 2);
            int[] analysis = bandsOf(clip);
            if (analysis != null) {
                uis[takenSegments] = clip.buffer;
                analyses[takenSegments++] = analysis;
                for (int i = 0; i < analysis.length; i++) {
                    averages[i] += DecibelScale.dbToAmplitude(analysis[i]);
                }
            }
        }
        // With no analysed track nothing is fitted, but samples are still pushed below.
        if (takenSegments != 0) {
            // Sum divided by count: three tracks whose amplitudes in a band sum to 0.9 give 0.3.
            ArrayStats.scale(averages, 1.0f / takenSegments);
            for (int i = 0; i < 32; i++) {
                averages[i] = (float) DecibelScale.clampDb(averages[i], -1000.0);
            }
            float results[] = new float[takenSegments];
            for (int i = 0; i < takenSegments; i++) {
                int[] analysis = analyses[i];
                EqSettings eq = uis[i];
                for (int j = 0; j < analysis.length; j++) {
                    // The target for each band is the averaged value minus the track's own level.
                    eq.targets[j] = averages[j] - analysis[j];
                }
                // Two compute passes: one right after reset, then another after setting weight 12
                // and damping 0.5.
                eq.prepare();
                eq.reset();
                eq.compute();
                eq.setWeight(12.0f);
                eq.setDamping(0.5f);
                eq.compute();
                results[i] = eq.result;
            }
            // Results 2, 3 and 7 give a median of 3, so each EQ is shifted by -3.
            float median = ArrayStats.median(results, takenSegments);
            for (int i = 0; i < takenSegments; i++) {
                uis[i].shift(-median);
            }
        }
        refreshEntries();
        LockHelper.startTiming();
    }
}
