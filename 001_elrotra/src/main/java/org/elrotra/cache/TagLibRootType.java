/*
 * Describes the "TagLibRootBase" record kind with code 27. Applying it passes int fields 1, 2, 4,
 * 5 and 6 of the record, in that order, to releasePage.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class TagLibRootType extends TypeDescriptor {
    public TagLibRootType() {
        super("TagLibRootBase", 27);
    }

    @Override
    public void apply(CacheEngine owner, BufferReader reader) {
        owner.releasePage(reader.readIntField(1));
        owner.releasePage(reader.readIntField(2));
        owner.releasePage(reader.readIntField(4));
        owner.releasePage(reader.readIntField(5));
        owner.releasePage(reader.readIntField(6));
    }
}
