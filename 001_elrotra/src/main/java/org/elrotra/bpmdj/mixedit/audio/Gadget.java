package org.elrotra.bpmdj.mixedit.audio;

/**
 * The four-part global id of a song, as stored in mix files and in the BeatgraphTrack records.
 */
public class Gadget {
	public final long x1, y1, x2, y2;

	public Gadget(long x1, long y1, long x2, long y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
