/*
 * Descriptor named "GcQueueBase" with number 4, whose apply reads int fields 1 and 2 from an
 * encoded record and releases each as a page through the engine.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class GcQueueType extends TypeDescriptor {
    public GcQueueType() {
        super("GcQueueBase", 4);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader reader) {
        engine.releasePage(reader.readIntField(1));
        engine.releasePage(reader.readIntField(2));
    }
}
