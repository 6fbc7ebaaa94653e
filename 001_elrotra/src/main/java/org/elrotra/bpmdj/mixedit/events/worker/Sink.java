package org.elrotra.bpmdj.mixedit.events.worker;

/**
 * A sink receives blocks of computed values.
 */
public abstract class Sink {

	/**
	 * Accept an item.
	 * @param index the request index
	 * @param row the row of the upper left index in the mix
	 * @param column the column of the upper left index in the mix
	 * @param data the block of data that is being sent
	 */
	public abstract void accept(int index, int row, int column, float[][] data);

	/**
	 * Clears the sink
	 */
	public abstract void reset();

}
