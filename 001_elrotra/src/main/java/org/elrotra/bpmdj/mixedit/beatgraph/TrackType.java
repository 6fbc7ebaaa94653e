/*
 * Type descriptor registered as "ConduitBase" with id 32.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class TrackType extends TypeDescriptor {

	public TrackType() {
		super("ConduitBase", 32);
	}

	/**
	 * Empty, so applying a stored record of this type releases no pages.
	 */
	@Override
	public void apply(CacheEngine cacheEngine, BufferReader aBr) {
	}

}
