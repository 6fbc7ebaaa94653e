package org.elrotra.bpmdj.mixedit.index;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.b.a.TreeNode;

/**
 *
 * A key is a secondary index on a mix block 
 */
public class BlockKey extends TreeNode implements Comparable<BlockKey> {

    public final int group;
    public final int position;

    public BlockKey(int group, int position) {
        this.group = group;
        this.position = position;
    }

    /**
     * Compares two keys, first by group, then by position
     * 
     * @param o the other key
     * @return -1, 0 or 1
     */
    protected int compareWith(BlockKey o) {
        // Group is compared first, so all keys of one group sit next to each other; for example
        // (2,9) sorts before (3,0).
        if (group < o.group) {
            return -1;
        } else if (group > o.group) {
            return 1;
        } else if (position < o.position) {
            return -1;
        } else if (position > o.position) {
            return 1;
        } else {
            return 0;
        }
    }
    
    @Override
    public int compareTo(BlockKey o) {
        return compareWith(o);
    }

    public boolean matchesGroup(EntryGroup g){
        // A null group never matches.
        return g != null && g.groupId == group;
    }
}
