/*
 * Type descriptor named CueTokenBase with code 20. Its apply passes to engine.releasePage the ints
 * read under tags 1 and 5, the tags CueToken.writeTo uses for page and bounds value.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class CueTokenType extends TypeDescriptor{
    public CueTokenType(){
        super("CueTokenBase", 20);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader reader)
    {
        engine.releasePage(reader.readIntValue(1));
        engine.releasePage(reader.readIntValue(5));
    }
}
