package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class MixSessionTracker extends PageStore {

	public static SessionComparator sessionComparator;

	/**
	 * Creates the tracker and installs it as the manager of all mix sessions.
	 *
	 * @param store
	 */
	public MixSessionTracker(CacheStore store) {
		// Installing itself as the shared manager means a second tracker replaces the first for
		// every session.
		super(store, Song::new);
		MixSession.manager = (MixLibrary) this;
	}

	@Override
	public void onLoaded() {
		// Fixed position of the title index entry; changing it loses the index already stored
		// there.
		int pos = 104;
		sessionComparator = (SessionComparator) createEntry(SessionComparator::new, this, pos);
    }

}
