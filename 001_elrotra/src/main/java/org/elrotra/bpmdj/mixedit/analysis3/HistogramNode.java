/*
 * A cell of the SlidingHistogram ring, with value, fixed position, backward and sampled links.
 */
package org.elrotra.bpmdj.mixedit.analysis3;

class HistogramNode {
	int value;
	final int index;
	HistogramNode previous;
	HistogramNode nextSampled;

	HistogramNode(final int index) {
		this.index = index;
	}
}
