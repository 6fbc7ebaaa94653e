/*
 * Orders tree nodes by id, then by their children lists through Record.compareKeys, then by index
 * as the final tie-break. For example, ids 4 and 4 with equal children are decided by index.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;
import org.elrotra.index.TreeNode;

public class TagComparator extends SortedIndex {
    public int compareTags(TreeNode t1, TreeNode t2) {
        if (t1.id < t2.id) return -1;
        if (t1.id > t2.id) return 1;
        int child = Record.compareKeys(t1.children, t2.children);
        if (child != 0) return child;
        if (t1.index < t2.index) return -1;
        if (t1.index > t2.index) return 1;
        return 0;
    }

    @Override
    public int compareNodes(Record a1, Record a2) {
        return compareTags((TreeNode)a1, (TreeNode)a2);
    }
}
