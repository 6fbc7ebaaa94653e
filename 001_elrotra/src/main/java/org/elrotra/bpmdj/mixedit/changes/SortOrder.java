/*
 * Base for song sort orders: six shared singletons, an all array numbering them by position, and a
 * descending flag that sets the sign of each comparison. compare casts both arguments to Song.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.math.sort.ObjectQuickSort;

public abstract class SortOrder extends ObjectQuickSort {

	public static final MixLengthSortOrder mixLengthSort = new MixLengthSortOrder();
	public static final SongCountSortOrder songCountSort = new SongCountSortOrder();
	public static final LastEditSortOrder lastEditSort = new LastEditSortOrder();
	public static final CreatedAtSortOrder createdAtSort = new CreatedAtSortOrder();
	public static final MixSortOrder mixSort = new MixSortOrder();
	public static final DjSortOrder djSort = new DjSortOrder();

	public int ordinal;
	public boolean descending;

	/**
	 * Must stay below the singletons: static fields initialise in order, so buildAll would
	 * otherwise read nulls.
	 */
	public static final SortOrder all[] = buildAll();

	protected SortOrder(){

	}
	public final int compareWith(Song left, Song right){
		// When descending is false the subclass result is negated, e.g. -1 becomes 1.
		if (descending) return compareSongs(left,right);
		else return -compareSongs(left,right);
	}
	protected abstract int compareSongs(Song left, Song right);
	private static SortOrder[] buildAll() {
		SortOrder[] set = new SortOrder[]{mixLengthSort,songCountSort,lastEditSort,createdAtSort,mixSort,djSort};
		for (int i = 0; i < set.length; i++)
			set[i].ordinal = i;
		return set;
	}
	@Override
	public int compare(Object leftObj, Object rightObj) {
		Song left = (Song) leftObj;
		Song right = (Song) rightObj;
		return compareWith(left,right);
	}
}
