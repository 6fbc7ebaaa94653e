/*
 * Type descriptor registered under the name MixSegmentBase. Applied to a record's bytes, it
 * releases pages for the ints at tags 1 and 3 and passes the nested messages at tags 5 and 10 to
 * their own readers.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;
import org.elrotra.bpmdj.mixedit.beatgraph.MixCues;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class MixSegmentCodec extends TypeDescriptor {
    public MixSegmentCodec() {
        super("MixSegmentBase", 22);
    }

    @Override
    public void apply(CacheEngine manager, BufferReader buf) {
        manager.releasePage(buf.readIntField(1));
        manager.releasePage(buf.readIntField(3));
        if (buf.hasBytes(5)) {
            // The position from readDelta is restored after the nested read, so reading resumes
            // past the nested message however far the nested reader moved.
            long delta = buf.readDelta();
            MixCues.readCues(manager, buf);
            buf.setPosition(delta);
        }
        if (buf.hasBytes(10)) {
            long delta = buf.readDelta();
            IndexArrays.skipRead(manager, buf);
            buf.setPosition(delta);
        }
    }
}
