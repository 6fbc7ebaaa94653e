/*
 * Runs input through four cascaded moving averages of the same odd width, each kept as a running
 * sum over a ring of cells. It also emits the input delayed by the filters' combined lag, minus
 * the smoothed value. State carries over between filter calls, so a long signal can be fed in
 * consecutive blocks.
 */
package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * A smoothing filter made of four cascaded moving averages
 */
public final class SmoothingFilter {
	private final int[] history;
	private final int width;

	private int historyPos = 0;
	private FilterCell cell;
	private int stage1;
	private int stage2;
	private int stage3;
	private int stage4;

	public SmoothingFilter(final double tolerance) {
		// Width is made odd: a tolerance of 0.5 gives 6, then 7.
		int wi = (int) (Math.PI / tolerance);
		if (wi % 2 == 0)
			wi += 1;
		this.width = wi;
		// A moving average of odd width lags width/2 samples, so four stages lag 4*(width/2),
		// which is 12 for width 7.
		history = new int[4 * (width / 2)];
		FilterCell tail;
		cell = new FilterCell();
		tail = cell;
		for (int i = 0; i < width - 1; i++) {
			final FilterCell next = new FilterCell(cell);
			cell = next;
		}
		// Closes the ring so it holds exactly width cells.
		tail.next = cell;
	}

	public void filter(final int[] in, final int inputStart, final int[] out,
			final int outputStart, final int[] l0, final int l0start,
			final int count) {
		final int width = this.width;
		FilterCell cell = this.cell;
		int stage1 = this.stage1;
		int stage2 = this.stage2;
		int stage3 = this.stage3;
		int stage4 = this.stage4;
		int input, avg0, avg1, avg2, avg3;
		int r, w, c;
		final int limit = inputStart + count;
		w = l0start;
		r = outputStart;
		c = inputStart;
		while (c < limit) {
			input = in[c++];
			stage1 = stage1 + input - cell.input;
			cell.input = input;
			avg0 = stage1 / width;
			stage2 = stage2 + avg0 - cell.avg1;
			cell.avg1 = avg0;
			avg1 = stage2 / width;
			stage3 = stage3 + avg1 - cell.avg2;
			cell.avg2 = avg1;
			avg2 = stage3 / width;
			stage4 = stage4 + avg2 - cell.avg3;
			cell.avg3 = avg2;
			avg3 = stage4 / width;

			cell = cell.next;
			out[r++] = avg3;
			final int oldInput = history[historyPos];
			history[historyPos] = input;
			l0[w++] = oldInput - avg3;

			if (historyPos == 0)
				historyPos = history.length - 1;
			else
				historyPos--;
		}
		this.cell = cell;
		this.stage1 = stage1;
		this.stage2 = stage2;
		this.stage3 = stage3;
		this.stage4 = stage4;
	}

}
