/*
 * Produces audio analysis data for a file and keeps per-file AnalysisEntry records in a static LRU
 * map. store holds the map's lock for the whole get, save and load sequence. computeProfile works
 * separately on the packed samples of an AudioData.
 */
package org.elrotra.bpmdj.mixedit.render;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;

import org.elrotra.bpmdj.mixedit.analysis3.AudioData;
import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.events.worker.segments.Smoother;

public class AnalysisCache {

    private static final LinkedHashMap cache = new LruCache(10, 0.75f, true);

    public static int[] computeProfile(AudioData data) {
        float fbpm = data.getBeatIndex();
        int[] profile;
        int UNOISE = 8;
        int CHANNELS = 4;
        // Each int packs four 8-bit bands; pass idx reads bits 8*idx to 8*idx+7, so idx 2 reads
        // bits 16 to 23.
        IntBuffer buf = data.samples.slice();
        int len = buf.limit();
        profile = new int[len];
        for (int idx = 0; idx < CHANNELS; idx++) {
            float[] array = new float[len];
            final int bitSize = UNOISE * idx;
            for (int x = 0, limit = array.length; x < limit; x++) {
                array[x] = (buf.get() >> bitSize) & 0xff;
            }
            // Bands 0 to 2 are smoothed with the beat index divided by 32, 16 and 8; band 3 is
            // copied unsmoothed, so its level of 50 is never used.
            float noiseLevel = 50;
            if (idx == 0) {
                noiseLevel = fbpm / 32;
            } else if (idx == 1) {
                noiseLevel = fbpm / 16;
            } else if (idx == 2) {
                noiseLevel = fbpm / 8;
            }
            if (idx < CHANNELS - 1) {
                array = Smoother.smooth(array, noiseLevel);
            }
            for (int x = 0, limit = len; x < limit; x++) {
                // Smoothed values are truncated and masked to 8 bits before being packed back at
                // their bit position.
                profile[x] += (((int) array[x]) & 0xff) << bitSize;
            }
            if (idx < CHANNELS - 1) {
                // Reading advanced the slice's position, so a fresh slice restarts the next band
                // at sample 0.
                buf = data.samples.slice();
            }
        }
        return profile;
    }

    public static AudioData analyse(File audioFile, boolean forceUpdate, boolean cacheIt) {
        if (audioFile == null) {
            return null;
        }
        AudioFile file = AudioFile.open(audioFile, false);
        if (file == null)
            return null;
        AudioData analysis = file.getSignature(forceUpdate);
        if (cacheIt) {
            try {
                store(audioFile, analysis);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return analysis;
    }

    private static void store(File file, AudioData data) throws IOException {
        synchronized (cache) {
            AnalysisEntry entry = (AnalysisEntry) cache.get(file);
            boolean finishAnalyze;
            if (entry == null) {
                entry = new AnalysisEntry(file);
                finishAnalyze = true;
                cache.put(file, entry);
            } else {
                // An existing entry is saved again only when it reports itself stale, but load
                // runs either way.
                finishAnalyze = entry.isStale();
            }
            if (finishAnalyze) {
                entry.save(data);
            }
            entry.load(data);
        }
    }
}
