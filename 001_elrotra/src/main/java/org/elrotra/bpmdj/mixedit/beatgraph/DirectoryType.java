/*
 * Type descriptor named DirectoryBase whose apply reads the int under tag 2 and passes it to the
 * engine's releasePage.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class DirectoryType extends TypeDescriptor  {

	public DirectoryType() {
		super("DirectoryBase", 10);
	}

	@Override
	public void apply(CacheEngine engine, BufferReader reader) {
		engine.releasePage(reader.readIntValue(0x02));
	}
	
}
