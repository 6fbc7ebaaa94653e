/*
 * AVL tree holding MixIndex's cursors, one per group head, ordered by each cursor's compareNode.
 */
package org.elrotra.bpmdj.mixedit.index;

import org.elrotra.bpmdj.mixedit.events.Cursor;
import org.elrotra.b.a.AvlTree;
import org.elrotra.b.a.TreeNode;

class NodeComparator extends AvlTree {

    final MixIndex owner;

    NodeComparator(MixIndex aThis) {
        this.owner = aThis;
    }

    public int compareNodes(Cursor a, Cursor b) {
        return a.compareNode(b);
    }

    @Override
    public int compare(TreeNode o1, TreeNode o2) {
        return compareNodes((Cursor)o1,(Cursor)o2);
    }
}
