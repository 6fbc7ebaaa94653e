/*
 * Page store that wires up ObjectTags: the constructor points the static ObjectTags.manager at
 * this instance, and onLoaded creates the two sorted indexes and the tracker, so it must run
 * before those static index fields are read.
 */
package org.elrotra.cache;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Context;
import org.elrotra.index.Tracker;

public class ObjectTagsModule extends PageStore {
    public static IndexComparator byPosition;
    public static ValueComparator byValue;
    public static Tracker byPair;
    public ObjectTagsModule(CacheStore holder) {
        super(holder, ChangeSet::new);
        ObjectTags.manager = (Context) this;
    }
    @Override
    public void onLoaded() {
        byPosition = (IndexComparator)createEntry(IndexComparator::new, this, 102);
        byValue = (ValueComparator)createEntry(ValueComparator::new, this, 103);
        addIndex(byPair = new Tracker(this, 104, countOf(104)));
    }
}
