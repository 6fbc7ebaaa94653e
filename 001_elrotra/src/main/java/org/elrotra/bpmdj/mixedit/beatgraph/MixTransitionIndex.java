/*
 * Creates the page store for transition records, with Transition::new as the record factory, and
 * registers itself as the static manager that every MixTransition uses. onLoaded builds the group
 * and order sorted indices under ids 101 and 102 and keeps them in static fields. Setters that
 * touch index keys therefore need onLoaded to have run.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.SimilarSongFinder;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class MixTransitionIndex extends PageStore {

    public MixTransitionIndex(CacheStore store) {
        super(store, Transition::new);
        MixTransition.manager = (SimilarSongFinder) this;
    }

    @Override
    public void onLoaded() {
        groupComparator = (MixTransitionMarkerComparator) createEntry(MixTransitionMarkerComparator::new, this, 101);
        orderComparator = (MixTransitionOrderComparator) createEntry(MixTransitionOrderComparator::new, this, 102);
    }

    public static MixTransitionMarkerComparator groupComparator;
    public static MixTransitionOrderComparator orderComparator;

}
