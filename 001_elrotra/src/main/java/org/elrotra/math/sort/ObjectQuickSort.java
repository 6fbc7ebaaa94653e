/*
 * In-place quicksort of an Object array, ordered by the subclass's compare. sort and sortPrefix
 * store the array in items, which doSort and swap then share, so one instance must not sort two
 * arrays at once.
 */
package org.elrotra.math.sort;

import java.util.Comparator;

public abstract class ObjectQuickSort implements Comparator {

    protected Object[] items;

    public final void sort(Object[] list) {
        if (list == null || list.length == 0) {
            return;
        }
        items = list;
        doSort(0, list.length - 1);
    }

    public final void sortPrefix(Object[] list, int i) {
        if (list == null || list.length == 0) {
            return;
        }

        items = list;
        // Only the first i elements are sorted; the rest keep their places.
        doSort(0, i - 1);
    }

    private void doSort(int left, int right) {
        int i = left;
        int j = right;
        // The middle element is the pivot; after partitioning, [left, j] holds items not above it
        // and [i, right] items not below, and each side is sorted recursively.
        Object pivot = items[left + (right - left) / 2];

        while (i <= j) {
            while (compare(items[i], pivot) < 0) {
                i++;
            }

            while (compare(items[j], pivot) > 0) {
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

    private void swap(int i, int j) {
        Object tmp = items[i];
        items[i] = items[j];
        items[j] = tmp;
    }
}
