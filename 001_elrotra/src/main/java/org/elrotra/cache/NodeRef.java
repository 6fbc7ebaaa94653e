/*
 * Reference whose load resolves its index to a TreeNode through TreeNode.create; the constructor
 * passes 0 to CachedRef.
 */
package org.elrotra.cache;

import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

@SuppressWarnings("PMD.ImmutableField")
public class NodeRef extends CachedRef {
    public NodeRef() {
        super(0);
    }

    protected TreeNode currentNode() {
        return TreeNode.create(index);
    }

    @Override
    protected Record load() {
        return currentNode();
    }
}
