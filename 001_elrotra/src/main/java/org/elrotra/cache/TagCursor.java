/*
 * Matches tree nodes against a search key made of an id and a children list, in the same order
 * TagComparator uses but without the index tie-break. Every node with that id and those children
 * therefore compares 0.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;
import org.elrotra.index.TreeNode;

public class TagCursor extends IndexCursor {
    public int key;
    public final PageList children = new PageList();
    final TagComparator owner;
    public TagCursor(TagComparator owner) {
        super(owner);
        this.owner = owner;
    }
    public int compareTag(TreeNode n1) {
        if (n1.id > key) return 1;
        if (n1.id < key) return -1;
        int c = Record.compareKeys(n1.children, children);
        if (c != 0) return c;
        return 0;
    }

    @Override
    public int compareNode(Record node) {
        return compareTag((TreeNode)node);
    }
}
