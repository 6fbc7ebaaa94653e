/*
 * Cursor that compares MixSegment records against a target made of stats.index and pivot, ordering
 * first by the owner's index, then by start beat.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.bpmdj.mixedit.beatgraph.SessionLookup;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class TrackComparator extends IndexCursor{
	public TrackComparator(MixSegmentComparator comparator){
		super(comparator);
		this.owner = comparator;
	}

	final MixSegmentComparator owner;
	public final SessionLookup stats = new SessionLookup();
	public int pivot;
	
	/**
	 * Same index, startBeat 8 and pivot 4 gives 1 (segment after target); equal index and beat
	 * gives 0.
	 */
	public int compareNode(MixSegment segment) {
		if (segment.ownerRef.index > stats.index) return 1;
		if (segment.ownerRef.index < stats.index) return -1;
		if (segment.startBeat > pivot) return 1;
		if (segment.startBeat < pivot) return -1;
		return 0;
	}

	@Override
	public int compareNode(Record record) {
		return compareNode((MixSegment)record);
	}

}
