/*
 * Type descriptor registered under id 30 whose apply makes no change to the engine.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class TagSearchSettingsBase extends TypeDescriptor {

    public TagSearchSettingsBase() {
        super("TagSearchSettingsBase",30);
    }

    /**
     * apply neither reads the params nor touches the engine, so applying this type has no effect.
     */
    @Override
    public void apply(CacheEngine engine,BufferReader _params) {
    }
}
