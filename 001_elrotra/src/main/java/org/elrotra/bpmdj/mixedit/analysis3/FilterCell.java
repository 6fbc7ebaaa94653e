package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * A filter cell is a linked list capable of storing the different stages of a
 * moving average filter.
 */
final class FilterCell {
	FilterCell next;
	int input;
	int avg1;
	int avg2;
	int avg3;

	/**
	 * Links to the previously built cell; SmoothingFilter closes the chain into a ring.
	 */
	public FilterCell(final FilterCell previous) {
		next = previous;
	}

	public FilterCell() {
	}
}
