package org.elrotra.index;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public class HashNodeType extends TypeDescriptor {
	/** the shared empty node, the root of the tree store; it stands for "no items" */
	public static TreeNode empty;

	@Override
	public void apply(CacheEngine engine, BufferReader buffer) {
		int length = buffer.readVarintAuto();
		for (int a = 0; a < length; a++) {
			int count = buffer.readVarintAuto();
			if (count == 0)
				continue;
			buffer.readInt();
			int child = buffer.readVarintAuto();

			engine.releasePage(child);
		}
	}

	protected HashNodeType() {
		super("HashNode", 25);
	}

}
