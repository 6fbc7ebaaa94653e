/*
 * Type descriptor registered under the name MixTransitionBase and the number 33. apply reads the
 * integers under tags 1, 3 and 5 and passes each to the engine's releasePage. If tag 17 has bytes,
 * it saves readDelta's result, lets IndexArrays.skipRead walk the nested data, then sets the
 * reader back to that saved position.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class MixTransitionSerializer extends TypeDescriptor {
    public MixTransitionSerializer() {
        super("MixTransitionBase", 33);
    }

    @Override
    public void apply(final CacheEngine engine, final BufferReader reader) {
        engine.releasePage(reader.readIntValue(1));
        engine.releasePage(reader.readIntValue(3));
        engine.releasePage(reader.readIntValue(5));
        {
            if (reader.hasBytes(17)) {
                long position = reader.readDelta();
                IndexArrays.skipRead(engine, reader);
                reader.setPosition(position);
            }
        }
    }
}
