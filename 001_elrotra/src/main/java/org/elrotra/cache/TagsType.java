/*
 * Describes the "TagsBase" record kind with code 7. Applying it releases, in one call, every page
 * index listed in field 7.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class TagsType extends TypeDescriptor {
    public TagsType() {
        super("TagsBase", 7);
    }

    @Override
    public void apply(CacheEngine owner, BufferReader reader) {
        owner.releasePages(reader.readInts(7));
    }
}
