/*
 * Describes the "GcBlockBase" record kind with code 5. Applying it releases the two pages whose
 * indexes sit in int fields 1 and 2 of the record.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class GcBlockType extends TypeDescriptor {
    public GcBlockType() {
        super("GcBlockBase", 5);
    }

    @Override
    public void apply(CacheEngine owner, BufferReader reader) {
        owner.releasePage(reader.readIntField(1));
        owner.releasePage(reader.readIntField(2));
    }
}
