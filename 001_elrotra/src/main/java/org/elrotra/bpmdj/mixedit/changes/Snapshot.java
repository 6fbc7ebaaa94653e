package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.beatgraph.Thumbnail;

/**
 * Instances come from the shared pool instead of new, then are filled from the bytes.
 */
public class Snapshot extends Thumbnail {
    public static Snapshot parseFrom(byte[] bytes) {
       // Null input yields null, not an empty snapshot.
       if (bytes == null) return null;
       Snapshot snapshot = (Snapshot) org.elrotra.bpmdj.mixedit.application.AppContext.pool.obtain(Snapshot::new);
       snapshot.setData(bytes);
       return snapshot;
    }
}
