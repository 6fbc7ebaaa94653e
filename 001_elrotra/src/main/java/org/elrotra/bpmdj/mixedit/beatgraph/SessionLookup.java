/*
 * A lazily resolved reference: load fetches the session from the shared manager using the stored
 * index.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class SessionLookup extends CachedRef {
    public SessionLookup()
    {
        super(0);
    }

    protected Song lookupSession()
    {
        return (Song) Song.manager.get(index);
    }

    @Override
    protected Record load()
    {
        return lookupSession();
    }
}
