/*
 * Cached reference starting at index 0 that loads the BeatgraphTrack stored at its current index
 * in the shared track table.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class SortKey 	extends CachedRef
{
	public SortKey() {
		super(0);
	}

	protected BeatgraphTrack getTrack() {
		return (BeatgraphTrack) BeatgraphTrack.table.get(index);
	}

	@Override
	protected Record load() {
		return getTrack();
	}
}
