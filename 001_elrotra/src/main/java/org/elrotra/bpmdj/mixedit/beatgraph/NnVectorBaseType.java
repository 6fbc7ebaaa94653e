/*
 * Describes the NnVectorBase type: apply releases the page from tag 1, then applies each Weight
 * entry counted at tag 7.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class NnVectorBaseType extends TypeDescriptor {
	public NnVectorBaseType() {
		super("NnVectorBase", 15);
	}
	@Override
	public void apply(CacheEngine $engine$, BufferReader reader) {
		$engine$.releasePage(reader.readIntValue(1));
		{
			int $c$ = reader.readFixedIntField(7);
			while ($c$-->0) {
				long off = reader.readDelta();
				Weight.apply($engine$, reader);
				// Moves to the readDelta offset, whatever Weight.apply consumed.
				reader.setPosition(off);
			}
		}
	}
}
