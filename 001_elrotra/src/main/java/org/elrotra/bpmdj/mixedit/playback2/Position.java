package org.elrotra.bpmdj.mixedit.playback2;

/**
 * Provides a class for returning a buffer position
 * 
 */
public class Position {
    public int start;
    public int end;
    /**
     * end is a fraction of a beat measured in units of 1/scale.
     */
    public long scale = 256;
}
