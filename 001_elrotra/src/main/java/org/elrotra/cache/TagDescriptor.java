/*
 * Type descriptor whose apply releases the engine page named by field 9 of a blob, the tag
 * TaggedRecord.writeTo uses for flags4.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class TagDescriptor extends TypeDescriptor {

    public TagDescriptor() {
        super("TagBase", 6);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader blob) {
        engine.releasePage(blob.readIntField(9));
    }

}
