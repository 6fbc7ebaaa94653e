package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class ModelRef extends CachedRef {

	public ModelRef() {
		super(0);
	}

	/**
	 * @return the mix entry stored under this reference's index
	 */
	protected MixEntry getModel() {
		// Looked up through the static MixEntry registry each time the reference is resolved.
		return (MixEntry) MixEntry.registry.get(index);
	}
	

	@Override
	protected Record load() {
		return getModel();
	}
}
