package org.elrotra.bpmdj.mixedit.playback2;

/**
 * The tempo at the start and at the end of a timed point of the tempo curve.
 */
final class SlopeRange {

	final double start;
	final double end;

	SlopeRange(double start, double end) {
		this.start = start;
		this.end = end;
	}
}
