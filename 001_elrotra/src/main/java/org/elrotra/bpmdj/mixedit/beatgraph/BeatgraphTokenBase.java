/*
 * Type descriptor registered under id 14. Its apply reads two ints, at tags 1 and 2, and releases
 * the engine page named by each, in that order.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class BeatgraphTokenBase extends TypeDescriptor {

    public BeatgraphTokenBase() {
        super("BeatgraphTokenBase",14);
    }

    @Override
    public void apply(CacheEngine engine,BufferReader _params) {
        engine.releasePage(_params.readIntValue(1));
        engine.releasePage(_params.readIntValue(2));
    }
}
