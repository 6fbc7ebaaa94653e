/*
 * SpanTable subclass with static helpers that look up a BeatgraphTrack by id and turn it into a
 * Gadget or a ClusterRequest. createGadget passes beat, offset, length and rank to Gadget in that
 * order.
 */
package org.elrotra.bpmdj.mixedit.playback;

import org.elrotra.bpmdj.mixedit.audio.ClusterRequest;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.SpanTable;

public class CueFactory extends SpanTable
{
    public CueFactory(org.elrotra.cache2.CacheStore database){
        super(database);
    }
    
    public static BeatgraphTrack getTrack(int id)
    {
        BeatgraphTrack track;
        // The shared lock covers only the table lookup. It is released before the track is
        // returned, so later reads of the track are made without it.
        org.elrotra.lock.LockFacade.acquireShared();
        track = (BeatgraphTrack)BeatgraphTrack.table.get(id);
        org.elrotra.lock.LockFacade.releaseShared();
        return track;
    }
    
    public static Gadget createGadget(int id)
    {
        BeatgraphTrack track = getTrack(id);
        return new Gadget(track.getBeat(), track.getOffset(), track.getLength(), track.getRank());
    }

    /** The request a peer answers with the state of the track's queued entries. */
    public static ClusterRequest requestFor(int id)
    {
        return new ClusterRequest(createGadget(id));
    }
}
