/*
 * Registers a cache type descriptor under the name AnalysisTokenBase; applying it passes the int
 * in field 1 of the record to the engine's releasePage.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;

/**
 * Reference descriptor describing AnalysisTokenBase to the cache engine.
 */
public final class AnalysisTokenType extends TypeDescriptor {

    public AnalysisTokenType() {
        super("AnalysisTokenBase", 17);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader reader) {
        engine.releasePage(reader.readIntValue(1));
    }
}
