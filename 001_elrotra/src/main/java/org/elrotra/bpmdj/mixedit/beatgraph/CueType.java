package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

/**
 * Descriptor registered as "BpmDjRoot" with id 23. visitReferences marks each reference field of a
 * stored record as reachable, so the field numbers here must match the record's layout.
 */
public final class CueType extends TypeDescriptor {

	public CueType() {
		super("BpmDjRoot", 23);
	}

	@Override
	public void visitReferences(CacheEngine cacheEngine, BufferReader aBr) {
		cacheEngine.markReachable(aBr.readInt(1));
		cacheEngine.markReachable(aBr.readInt(2));
		cacheEngine.markReachable(aBr.readInt(4));
		cacheEngine.markReachable(aBr.readInt(5));
		cacheEngine.markReachable(aBr.readInt(6));
		cacheEngine.markReachable(aBr.readInt(7));
		cacheEngine.markReachable(aBr.readInt(8));
		cacheEngine.markReachable(aBr.readInt(10));
		cacheEngine.markReachable(aBr.readInt(11));
		cacheEngine.markReachable(aBr.readInt(12));
		cacheEngine.markReachable(aBr.readInt(15));
		// Field 36 gives the number of Marker entries. The reader position is saved before each
		// Marker.collectReferences call and restored after it, so the fields read later start from
		// a known place.
		for (int i = aBr.readCount(36); i-- > 0;) {
			long pos = aBr.position();
			Marker.collectReferences(cacheEngine, aBr);
			aBr.seek(pos);
		}
		cacheEngine.markReachable(aBr.readInt(41));
		cacheEngine.markReachable(aBr.readInt(42));
		cacheEngine.markReachable(aBr.readInt(54));
		cacheEngine.markReachable(aBr.readInt(57));
		cacheEngine.markReachable(aBr.readInt(58));
	}

}
