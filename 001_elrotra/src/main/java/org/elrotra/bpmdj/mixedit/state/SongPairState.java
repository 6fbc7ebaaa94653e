/*
 * Copies six session values from MixController's Song at construction and writes them back through
 * MixController setters in apply; equals compares all six exactly.
 */
package org.elrotra.bpmdj.mixedit.state;

import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.playback2.MixController;

public class SongPairState {
    private int flag;
    private float scale;
    private double time;
    private int count;
    private double start;
    private double end;

    public SongPairState(MixController song) {
        read(song.session);
    }

    void read(Song song) {
        flag = song.getSequence();
        time = song.getTempo();
        start = song.getVolume();
        scale = song.getGain();
        end = song.getPitch();
        count = song.getPriority();
    }

    @Override
    public boolean equals(Object o) {
        SongPairState b = (SongPairState) o;
        return flag == b.flag &&
               time == b.time &&
               start == b.start &&
               scale == b.scale &&
               end == b.end &&
               count == b.count;
    }

    public void apply(MixController song) {
        // The nonzero flag becomes the boolean passed with scale to setTempoValue.
        song.setTempoValue(flag != 0, scale);
        song.setStretch(count);
        song.setSessionTempo(time);
        song.setTempoOffsetValue(start);
        song.setTempoRange(end);
    }
}
