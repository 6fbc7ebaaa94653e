package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class FileTokenRef extends CachedRef {

	public FileTokenRef() {
		super(0);
	}

	/**
	 * @return the track stored under this reference's index
	 */
	protected Track find() {
		// Uses get, which loads a missing entry, so resolving gives back a track even when none was stored under this
		// index yet.
		return (Track) Track.manager.get(index);
	}

	@Override
	protected Record load() {
		return find();
	}
}
