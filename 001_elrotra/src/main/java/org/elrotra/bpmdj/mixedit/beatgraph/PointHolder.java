/*
 * Cached reference that starts at index 0 and, when loaded, resolves its record by handing the
 * current index to Snapshot.getSnapshot.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class PointHolder
        extends CachedRef
{
    public PointHolder() {
        super(0);
    }
    protected Snapshot loadSnapshot() {
        // The index is passed unchanged to Snapshot.getSnapshot.
        return Snapshot.getSnapshot(index);
    }
    @Override
    protected Record load() {
        return loadSnapshot();
    }
}
