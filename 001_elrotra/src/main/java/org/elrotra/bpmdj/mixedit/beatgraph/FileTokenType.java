/*
 * Type descriptor named FileTokenBase whose apply reads the int under tag 1 and passes it to the
 * engine's releasePage.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class FileTokenType extends TypeDescriptor {

	public FileTokenType() {
		super("FileTokenBase", 11);
	}

	@Override
	public void apply(CacheEngine engine, BufferReader reader) {
		engine.releasePage(reader.readIntValue(0x01));
	}
	
}
