package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * A list cell for storing decays&slow decays and performing a FIFO function
 *
 */
final class TempoCell {
	/**
	 * Values stored by one flush, taken back out of the running sums eight flushes later.
	 */
	int low, mid, high;
	TempoCell next;

	TempoCell(TempoCell next) {
		this.next = next;
	}
}
