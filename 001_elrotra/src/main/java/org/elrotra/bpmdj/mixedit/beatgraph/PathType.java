/*
 * Type descriptor named "ImageBase" with number 31, whose apply hook ignores the engine and reader
 * it is given.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class PathType extends TypeDescriptor {
	public PathType() {
		super("ImageBase", 31);
	}

	@Override
	public void apply(CacheEngine engine, BufferReader reader) {
	}
}
