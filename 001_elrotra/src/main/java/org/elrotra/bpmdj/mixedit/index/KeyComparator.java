package org.elrotra.bpmdj.mixedit.index;

import org.elrotra.b.a.AvlTree;
import org.elrotra.b.a.TreeNode;

/**
 *
 * <p>A sorted tree which is used to keep the keys in order.</p>
 */
public class KeyComparator extends AvlTree{
    
    public int compareKeys(BlockKey a, BlockKey b){
        return ((Comparable) a).compareTo(b);
    }
    
    @Override
    public int compare(TreeNode o1, TreeNode o2){
        return compareKeys((BlockKey)o1,(BlockKey)o2);
    }
}
