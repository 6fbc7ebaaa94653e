package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.EntryQuery;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

/**
 * Implements the mix song manager
 *
 */
public class MixSongManager extends PageStore {

    public static MixSongComparator sorter;

    public MixSongManager(CacheStore store) {
        // Stores this manager as the shared registry; the cast fails unless the concrete store is
        // a EntryQuery.
        super(store, MixEntry::new);
        MixSongBase.registry = (EntryQuery) this;
    }

    @Override
    public void onLoaded() {
        // The sorted index is created only after loading, so sorter stays null until onLoaded has
        // run.
        sorter = (MixSongComparator) createEntry(MixSongComparator::new, this, 101);
    }
}
