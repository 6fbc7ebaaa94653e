/*
 * Named base whose subclasses apply something read from a BufferReader to a CacheEngine.
 */
package org.elrotra.cache2;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public abstract class Descriptor {
	
	public final String name;

	protected Descriptor(String name) {
		this.name=name;
	}
	
	public abstract void apply(CacheEngine engine, BufferReader reader);



}
