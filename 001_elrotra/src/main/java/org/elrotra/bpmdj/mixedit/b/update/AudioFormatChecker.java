package org.elrotra.bpmdj.mixedit.b.update;

import java.io.File;
import java.io.IOException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.SeekableFile;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockHelper;

/**
 * Batch quality check: reports audio files that are mono or not sampled at 44.1 kHz.
 * Files that were already checked are skipped.
 */
public class AudioFormatChecker {
    private int progressCount;
    EditorContext segmentStore = new EditorContext();

    public void scanDirectory(String diskName1) {
        String folder = "";
        try {
            // If the path cannot be resolved, folder stays empty and every track passes the prefix
            // test below.
            folder = new File(diskName1).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LockHelper.releaseSharedLock();
        for (Track entry : (Iterable<Track>)Track.all()) {
            if (entry.hasTarget()) continue;
            if (!entry.refreshAll()) continue;
            // Remote tracks, files not named .mp3 and tracks a check has already queued in the
            // track index are skipped.
            if (isAlreadyChecked(entry)) continue;
            if(entry.toString().startsWith(folder + File.separator)) {
                checkFormat(entry);
            }
        }
        AppContext.database.finish(1);
        LockHelper.startTiming();
        Services.logger.logMp3UpgradeTriggerDone(progressCount);
    }

    private boolean isAlreadyChecked(Track entry) {
        return segmentStore.trackIndex.find(entry) != null;
    }


    private void recordFormat(String status, Track track) {
        Services.logger.logMp3Upgradable(status + " " + track.toString());
        segmentStore.trackIndex.add(track);
        progressCount++;
        // The database is checkpointed once every 1000 reported files, for example at 1000, 2000
        // and so on.
        if ((progressCount % 1000) == 0) AppContext.database.finish(1);
    }


    /**
     * Mark up the format for the given file
     */
    private void checkFormat(Track entry) {
        String file = entry.toString();
        try {
            Decoder decoder = new Decoder(0, false);
            SeekableFile reader = new SeekableFile(file);
            Bitstream stream = new Bitstream(reader);
            decoder.a(null, stream);
            int channels = decoder.b();
            boolean mono = channels == 1;
            int sampleRate = decoder.a();
            stream.a();
            // Only mono files or files whose rate is not 44100 Hz are reported. A 48000 Hz mono
            // file reads "mono 48" followed by the kHz formatting.
            boolean nonStandardRate = sampleRate != 44100;
            if (!(mono | nonStandardRate)) return;
            String status = "";
            if (nonStandardRate) {
                if (mono) status += "mono ";
                status += NumberFormatter.format((float) sampleRate / 1000f, "kHz");
            } else status = "mono";
            recordFormat(status, entry);
        } catch (IOException e) {
        }
    }
}
