/*
 * Describes MixSongBase to the cache engine under that name; apply passes the int values of tags
 * 1, 3 and 7 to releasePage.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;

/**
 * Reference descriptor describing MixSongBase to the cache engine.
 */
public final class MixSongBaseType extends TypeDescriptor {

    public MixSongBaseType() {
        super("MixSongBase", 29);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader reader) {
        engine.releasePage(reader.readIntValue(1));
        engine.releasePage(reader.readIntValue(3));
        // If cues (tag 5) are present, MixCues.readCues walks them, and the saved position is
        // restored before tag 7 is read.
        if (reader.hasBytes(5)) {
            long resume = reader.readDelta();
            MixCues.readCues(engine, reader);
            reader.setPosition(resume);
        }
        engine.releasePage(reader.readIntValue(7));
    }
}
