/*
 * Describes the Mp3Token type: apply releases the engine page numbered by tag 1, where Mp3Token
 * writes track.index.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class Mp3TokenType extends TypeDescriptor {
	public Mp3TokenType() {
		super("Mp3Token", 16);
	}
	@Override
	public void apply(CacheEngine $engine$, BufferReader $reader$) {
		$engine$.releasePage($reader$.readIntValue(1));
	}
}
