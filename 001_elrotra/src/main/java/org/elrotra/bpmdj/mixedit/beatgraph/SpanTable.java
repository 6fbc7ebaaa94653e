/*
 * Page store of BeatgraphTrack records that publishes itself as BeatgraphTrack.table when built
 * and creates the shared SpanComparator once loaded.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class SpanTable  extends PageStore {

	public SpanTable(CacheStore engine) {
		super(engine,BeatgraphTrack::new);
		BeatgraphTrack.table = (CueFactory) this;
	}
	public static SpanComparator comparator;
	@Override
	public void onLoaded() {
		// BeatgraphTrack.set and register call methods on this static field, so they throw
		// NullPointerException until onLoaded has run.
		comparator = (SpanComparator) createEntry(SpanComparator::new,this,109);
	}
}
