/*
 * Reads a serialized node in the layout BTreeNode writes and releases each varint after the header
 * as an engine page.
 */
package org.elrotra.btree;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public class BTreeNodeType extends TypeDescriptor {
    @Override
    public void apply(CacheEngine engine, BufferReader reader) {
        byte o = reader.readByte();
        int sz = reader.readVarintAuto();
        // For a non-leaf, 3 entries give 5 varints: three children and two keys.
        int max = o == 1 ? sz : sz * 2 - 1;
        while (max-- > 0) {
            int record = reader.readVarintAuto();
            engine.releasePage(record);
        }
    }

    protected BTreeNodeType() {
        super("BNode", 1);
    }
}
