/*
 * Describes a stored record kind named "BTreeRootNode" with code 3. When applied, it releases the
 * one page whose index is stored in int field 1 of the record.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class BTreeRootType extends TypeDescriptor {
    public BTreeRootType() {
        super("BTreeRootNode", 3);
    }

    @Override
    public void apply(CacheEngine owner, BufferReader reader) {
        owner.releasePage(reader.readIntField(1));
    }
}
