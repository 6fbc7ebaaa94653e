/*
 * Quicksort of float keys that applies every swap to values too, so each value stays paired with
 * its key; sort uses the same middle-pivot partitioning as ObjectQuickSort.
 */
package org.elrotra.math.sort;

final class ParallelQuickSort {
    private final float[] keys;
    private final Object[] values;

    ParallelQuickSort(float[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sorts indices 0 to size-1; entries from size onward are untouched.
     */
    public void sort(int size) {
        doSort(0, size-1);
    }

    private void doSort(int left, int right) {
        int i = left;
        int j = right;
        float pivot = keys[left + (right - left) / 2];

        while (i <= j) {
            while (keys[i] < pivot) {
                i++;
            }

            while (keys[j] > pivot) {
                j--;
            }

            if (i <= j) {
                swap(i, j);
                i++;
                j--;
            }
        }

        if (left < j) {
            doSort(left, j);
        }
        if (i < right) {
            doSort(i, right);
        }
    }

    /**
     * Keys and values move together, keeping the two arrays aligned by index.
     */
    private void swap(int i, int j) {
        float tmpKey = keys[i];
        Object tmpValue = values[i];
        keys[i] = keys[j];
        values[i] = values[j];
        keys[j] = tmpKey;
        values[j] = tmpValue;
    }
}
