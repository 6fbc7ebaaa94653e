/*
 * Sets up the tree node store. The constructor installs this store as TagNode.registry, and
 * onLoaded sets the static nodeType from entry 101, which stays null until then.
 */
package org.elrotra.cache;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.index.TreeNode;
import org.elrotra.index.TreeStore;

public class TagsRoot extends PageStore {
    public static TagComparator nodeType;

    public TagsRoot(CacheStore cache) {
        super(cache, TreeNode::new);
        TagNode.registry = (TreeStore) this;
    }

    @Override
    public void onLoaded() {
        nodeType = (TagComparator) createEntry(TagComparator::new, this, 101);
    }
}
