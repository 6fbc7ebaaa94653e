/*
 * Finds the BeatgraphTrack matching a Gadget's four values in the span table, and creates and
 * releases a new one when none matches. locate holds the exclusive lock around both the lookup and
 * any creation, so the shared search key field is filled only under that lock.
 */
package org.elrotra.bpmdj.mixedit.playback;

import org.elrotra.store.file.Journal;
import org.elrotra.lock.LockFacade;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.SpanTable;
import org.elrotra.bpmdj.mixedit.beatgraph.SpanSearchKey;

public class CueLocator{
    private SpanSearchKey searchKey;
    CueFactory registry;
    final CueFactory factory;
    
    public CueLocator(CueFactory factory)
    {
        this.factory = factory;
        this.searchKey = new SpanSearchKey(SpanTable.comparator);
        this.registry = factory;
    }

    public BeatgraphTrack locate(Gadget gadget)
    {
        LockFacade.acquireExclusive();
        BeatgraphTrack track = this.findOrCreate(gadget);
        LockFacade.releaseExclusive();
        return track;
    }
    
    private BeatgraphTrack findOrCreate(Gadget gadget)
    {
        // The gadget's four fields fill beat, offset, length and rank in this order. The same four
        // values, in the same order, go to track.set when nothing matches.
        this.searchKey.beat = gadget.x1;
        this.searchKey.offset = gadget.y1;
        this.searchKey.length = gadget.x2;
        this.searchKey.rank = gadget.y2;

        BeatgraphTrack track =(BeatgraphTrack) this.searchKey.seekExact();
        if (track == null) {
            track = BeatgraphTrack.create();
            track.set(gadget.x1, gadget.y1, gadget.x2, gadget.y2);
            this.registry.release(track);
        }

        return track;
    }

    public int indexOf(Gadget gadget)
    {
        // Returns the index of the found or newly created track, so this call may also create one.
        return this.locate(gadget).index;
    }
}
