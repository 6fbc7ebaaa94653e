/*
 * Descriptor named "HashTreeRoot" with number 26, whose apply reads int field 3 of an encoded
 * record and releases that page through the engine.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class HashTreeRootType extends TypeDescriptor {
    public HashTreeRootType() {
        super("HashTreeRoot", 26);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader reader) {
        engine.releasePage(reader.readIntField(3));
    }
}
