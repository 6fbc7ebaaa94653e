package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

/**
 * Store of mix segments: creates SegmentLinker records and the segment comparator index.
 */
public class MixSegmentRegistry extends PageStore {
    public MixSegmentRegistry(CacheStore manager) {
        super(manager, SegmentLinker::new);
        // The static manager is set by the last registry built, and register depends on it.
        MixSegment.manager = this;
    }

    public static MixSegmentComparator comparator; // 101

    @Override
    public void onLoaded() {
        // The comparator index is created as entry 101 only after loading, so it stays null until
        // then.
        comparator = (MixSegmentComparator) this.createEntry(MixSegmentComparator::new, this, 101);
    }
}
