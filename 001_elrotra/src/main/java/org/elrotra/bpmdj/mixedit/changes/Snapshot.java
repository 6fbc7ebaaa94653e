package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.beatgraph.Thumbnail;

/**
 * Instances are new records of the database's storage (the session keeps them by index), then
 * are filled from the bytes.
 */
public class Snapshot extends Thumbnail {
    public static Snapshot parseFrom(byte[] bytes) {
       // Null input yields null, not an empty snapshot.
       if (bytes == null) return null;
       Snapshot snapshot = (Snapshot) org.elrotra.bpmdj.mixedit.application.AppContext.database.storage.newRecord(Snapshot::new);
       snapshot.setData(bytes);
       return snapshot;
    }
}
