package org.elrotra.bpmdj.mixedit.ui.columns;

import java.util.Arrays;
import java.util.Comparator;

import org.elrotra.bpmdj.mixedit.render.Column;

/**
 * Puts the colour columns of a palette in the order of their index.
 */
public class ColumnSorter {

	private static final Comparator<Column> BY_INDEX = Comparator.comparingInt(c -> c.index);

	/**
	 * Sorts in place, so the palette the renderers pick from by seed takes the same order. The
	 * sort is stable: columns with the same index keep their order.
	 */
	public static void sort(Column[] columns) {
		Arrays.sort(columns, BY_INDEX);
	}
}
