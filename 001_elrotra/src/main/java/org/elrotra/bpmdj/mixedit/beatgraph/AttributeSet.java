/*
 * Int-keyed index whose entries resolve to BeatgraphTrack records, each fetched by its number from
 * the shared BeatgraphTrack.table.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.IntIndex;
import org.elrotra.cache2.Record;

public class AttributeSet extends IntIndex
{
	public AttributeSet() {
	}
	public AttributeSet(int[] s) {
		super(s);
	}
	protected BeatgraphTrack getTrack(int i) {
		return (BeatgraphTrack) BeatgraphTrack.table.get(i);
	}

	@Override
	protected Record load(int i) {
		return getTrack(i);
	}
}
