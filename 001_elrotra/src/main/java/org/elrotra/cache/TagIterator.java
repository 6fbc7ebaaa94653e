/*
 * A cached reference that starts at index 0 and loads its record by looking the current index up
 * in TreeNode.registry.
 */
package org.elrotra.cache;

import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;
import org.elrotra.index.TreeNode;

public class TagIterator extends CachedRef {
    public TagIterator() {
        super(0);
    }

    protected TreeNode current() {
        return (TreeNode) TreeNode.registry.get(index);
    }

    @Override
    protected Record load() {
        return current();
    }
}
