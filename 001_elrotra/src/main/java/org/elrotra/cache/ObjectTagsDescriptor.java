/*
 * Type descriptor whose apply releases the engine pages named by fields 1, 2 and 3 of a blob, the
 * tags ObjectTags.writeTo uses for primary, secondary and position.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class ObjectTagsDescriptor extends TypeDescriptor {

    public ObjectTagsDescriptor() {
        super("ObjectTagsBase", 8);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader blob) {
        engine.releasePage(blob.readIntField(1));
        engine.releasePage(blob.readIntField(2));
        engine.releasePage(blob.readIntField(3));
    }

}
