/*
 * Type descriptor named "GidToken" with number 13, whose apply hook ignores the engine and reader
 * it receives.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class BundleType extends TypeDescriptor {
	public BundleType() {
		super("GidToken", 13);
	}

	@Override
	public void apply(CacheEngine engine, BufferReader reader) {
	}
}
