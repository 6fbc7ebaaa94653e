/*
 * Reference whose load resolves its index to an IntChunk through GcBlock.blockAt; the constructor
 * passes 0 to CachedRef.
 */
package org.elrotra.cache;

import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;
import org.elrotra.engine.core.IntChunk;

@SuppressWarnings("PMD.ImmutableField")
public class SlotRef extends CachedRef {
    public SlotRef() {
        super(0);
    }

    protected IntChunk currentSlot() {
        return GcBlock.blockAt(index);
    }

    @Override
    protected Record load() {
        return currentSlot();
    }
}
