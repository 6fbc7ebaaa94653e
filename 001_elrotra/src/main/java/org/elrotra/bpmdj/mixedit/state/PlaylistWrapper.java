/*
 * Snapshot of one crossfade's transition settings plus its renderer data. load reads the
 * transition getters into fields, save writes them back, and equals compares every field exactly.
 * sameData is shared with EntryHandle.
 */
package org.elrotra.bpmdj.mixedit.state;

import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.cache2.Record;

public class PlaylistWrapper {
    public int firstValue;
    public int secondValue;
    private float ratio;
    private boolean enabled;
    private double threshold;
    private double depth;
    private double radius;
    private double scale;
    private double offsetY;
    private double offsetX;
    private int mode;
    private double bias;
    private int[][] data;
    boolean locked;
    
    public void load(Crossfade w1) {
        Transition track = w1.track;
        firstValue = track.getType();
        secondValue = track.getFromCue();
        ratio = track.getGain();
        // enabled comes from pitch being nonzero, and save passes it to setLocked.
        enabled = track.getPitch() != 0;
        threshold = track.getFadeOut();
        depth = track.getFadeIn();
        scale = track.getCrossfade();
        radius = track.getBpm();
        offsetX = track.getEndTime();
        offsetY = track.getStartTime();
        mode = track.getMode();
        bias = track.getVolume();
        // locked comes from priority being nonzero and is written back as priority 1 or 0.
        locked = track.getPriority() != 0;

        data = w1.getRendererData();
    }
    
    /**
     * Two nulls are equal and a single null is unequal. Otherwise rows 0 and 1 are compared with
     * Record.compareInts, so both arrays need at least two rows, and later rows are not compared.
     */
    static boolean sameData(int[][] data1, int[][] data2) {
        if (data1 == null && data2 == null) return true;
        if (data1 == null ^ data2 == null) return false;
        for (int i = 0; i < 2; i++) {
            if (Record.compareInts(data1[i], data2[i]) != 0) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        PlaylistWrapper b = (PlaylistWrapper) o;
        return firstValue == b.firstValue &&
                secondValue == b.secondValue &&
                ratio == b.ratio &&
                enabled == b.enabled &&
                threshold == b.threshold &&
                depth == b.depth &&
                scale == b.scale &&
                radius == b.radius &&
                offsetX == b.offsetX &&
                offsetY == b.offsetY &&
                mode == b.mode &&
                sameData(data, b.data) &&
                bias == b.bias &&
                locked == b.locked;
    }

    public void save(Crossfade w1) {
        Transition track = w1.track;
        track.setType(firstValue);
        track.setFromCue(secondValue);
        track.setGain(ratio);
        w1.setLocked(enabled);
        track.setFadeOut(threshold);
        track.setFadeIn(depth);
        track.setCrossfade(scale);
        track.setBpm(radius);
        track.setEndTime(offsetX);
        track.setStartTime(offsetY);
        track.setMode(mode);
        track.setPriority(locked ? 1 : 0);
        // updateLocked runs after both the lock flag and the priority are set.
        w1.updateLocked();
        
        w1.setRendererData(data);

        w1.syncFromSides();
        
        // Volume is written after syncFromSides, so any volume set by that call is replaced by the
        // saved one.
        track.setVolume(bias);
    }
}
