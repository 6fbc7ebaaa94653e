package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.events.GroupVectorManager;

public class NnVectorManager extends PageStore {
	public static NnVectorComparator comparator;
	public NnVectorManager(CacheStore store) {
		super(store, AnalysisResult::new);
		// Registers this store as the static manager for all NnVector records, and it is cast to
		// GroupVectorManager.
		NnVector.manager = (GroupVectorManager) this;
	}
	@Override
	public void onLoaded() {
		// Creates the kind index when loading finishes; comparator stays null before that.
		comparator = (NnVectorComparator) createEntry(NnVectorComparator::new, this, 100);
	}
}
