package org.elrotra.bpmdj.mixedit.playback2;

/**
 * A point of a piecewise linear curve: from x onwards the curve runs from y with the given slope
 * until the next point. Points are chained both ways by the curve that holds them.
 */
class CurvePoint {

	final double x;
	final double y;
	final double slope;
	CurvePoint next;
	CurvePoint previous;
	/**
	 * The tempo tracking restarts at this point instead of running into it (a locked fade)
	 */
	boolean anchor;

	CurvePoint(double x, double y, double slope) {
		this.x = x;
		this.y = y;
		this.slope = slope;
	}

	double valueAt(double at) {
		return y + (at - x) * slope;
	}
}
