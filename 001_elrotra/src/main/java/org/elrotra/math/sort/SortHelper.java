/*
 * Sorts the first fill keys ascending, carrying values along, via ParallelQuickSort; fill 0 does
 * nothing.
 */
package org.elrotra.math.sort;

public class SortHelper {
    public static void sort(float[] keys, Object[] values, int fill) {
        if( fill == 0 ) { return; }
        ParallelQuickSort sorter = new ParallelQuickSort(keys, values);
        sorter.sort(fill);
    }
}
