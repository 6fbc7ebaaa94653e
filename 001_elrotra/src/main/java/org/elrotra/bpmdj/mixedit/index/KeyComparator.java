package org.elrotra.bpmdj.mixedit.index;

import org.elrotra.core.tree.SortedTree;
import org.elrotra.core.tree.TreeNode;

/**
 *
 * <p>A sorted tree which is used to keep the keys in order.</p>
 */
public class KeyComparator extends SortedTree{
    
    public int compareKeys(BlockKey a, BlockKey b){
        // BlockKey itself need not implement Comparable; this cast fails at run time if a key does
        // not.
        return ((Comparable) a).compareTo(b);
    }
    
    @Override
    public int compare(TreeNode o1, TreeNode o2){
        return compareKeys((BlockKey)o1,(BlockKey)o2);
    }
}
