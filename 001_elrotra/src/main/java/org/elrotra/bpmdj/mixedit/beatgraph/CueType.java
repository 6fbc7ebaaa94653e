package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

/**
 * Descriptor registered as "BpmDjRoot" with id 23. apply releases the page of each reference field
 * of a stored record, so the field numbers here must match the record's layout.
 */
public final class CueType extends TypeDescriptor {

	public CueType() {
		super("BpmDjRoot", 23);
	}

	@Override
	public void apply(CacheEngine cacheEngine, BufferReader aBr) {
		cacheEngine.releasePage(aBr.readIntValue(1));
		cacheEngine.releasePage(aBr.readIntValue(2));
		cacheEngine.releasePage(aBr.readIntValue(4));
		cacheEngine.releasePage(aBr.readIntValue(5));
		cacheEngine.releasePage(aBr.readIntValue(6));
		cacheEngine.releasePage(aBr.readIntValue(7));
		cacheEngine.releasePage(aBr.readIntValue(8));
		cacheEngine.releasePage(aBr.readIntValue(10));
		cacheEngine.releasePage(aBr.readIntValue(11));
		cacheEngine.releasePage(aBr.readIntValue(12));
		cacheEngine.releasePage(aBr.readIntValue(15));
		// Field 36 gives the number of Marker entries. The reader position is saved before each
		// Marker.apply call and restored after it, so the fields read later start from
		// a known place.
		for (int i = aBr.readFixedIntField(36); i-- > 0;) {
			long pos = aBr.readDelta();
			Marker.apply(cacheEngine, aBr);
			aBr.setPosition(pos);
		}
		cacheEngine.releasePage(aBr.readIntValue(41));
		cacheEngine.releasePage(aBr.readIntValue(42));
		cacheEngine.releasePage(aBr.readIntValue(54));
		cacheEngine.releasePage(aBr.readIntValue(57));
		cacheEngine.releasePage(aBr.readIntValue(58));
	}

}
