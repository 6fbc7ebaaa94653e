package org.elrotra.bpmdj.mixedit.playback2;

import java.util.Comparator;

/**
 * Orders the cues of a clip by their position, cues at the same position by creation.
 */
public final class BoundaryComparator implements Comparator<Boundary> {
	public static final BoundaryComparator INSTANCE = new BoundaryComparator();

	private BoundaryComparator() {
	}

	@Override
	public int compare(Boundary a, Boundary b) {
		int c = Integer.compare(a.level.getIndex(), b.level.getIndex());
		return c != 0 ? c : a.compareTo(b);
	}
}
