package org.elrotra.bpmdj.mixedit.application;

/**
 * A range of bars of a session to export; a 'to' of -1 runs to the end of the session.
 */
public class BarRange {
	public final float from;
	public final float to;

	public BarRange(float from, float to) {
		this.from = from;
		this.to = to;
	}
}
