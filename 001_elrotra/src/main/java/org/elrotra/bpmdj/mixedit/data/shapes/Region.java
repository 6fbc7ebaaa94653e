package org.elrotra.bpmdj.mixedit.data.shapes;

/**
 * A span from start to end; a cue token keys its interval index on the start.
 */
public class Region {
    public int start;
    public int end;
}
