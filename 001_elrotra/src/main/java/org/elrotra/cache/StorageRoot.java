/*
 * Sets up the Item page store. The constructor registers this store as TaggedRecord.manager, and
 * onLoaded then fills the static pageType, timeType and tagsRoot from entries 101, 103 and 104.
 */
package org.elrotra.cache;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.index.Counter;
import org.elrotra.index.Item;
import org.elrotra.index.TreeIndex;

public class StorageRoot extends PageStore {
    public static PageKeyComparator pageType;
    public static PageTimeComparator timeType;
    public static Counter tagsRoot;

    public StorageRoot(CacheStore cache) {
        super(cache, Item::new);
        TaggedRecord.manager = (TreeIndex) this;
    }

    @Override
    public void onLoaded() {
        // These statics stay null until onLoaded has run.
        pageType = (PageKeyComparator) createEntry(PageKeyComparator::new, this, 101);
        timeType = (PageTimeComparator) createEntry(PageTimeComparator::new, this, 103);
        addIndex(tagsRoot = new Counter(this, 104, countOf(104)));
    }
}
