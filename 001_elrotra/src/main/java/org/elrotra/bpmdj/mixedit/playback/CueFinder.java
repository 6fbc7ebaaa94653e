package org.elrotra.bpmdj.mixedit.playback;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphIndex;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenBeatKeyComparator;

public class CueFinder extends BeatgraphIndex
{
    
    TokenBeatKeyComparator tokenKeyComparator;
    
    public CueFinder(org.elrotra.cache2.CacheStore database){
        super(database);
    }
    
    @Override    
    public void onLoaded()
    {
        super.onLoaded();

        // The comparator depends on beatOrder, so it can only be built once the index has loaded;
        // findOrCreate and removeAll fail if they are called before that.
        tokenKeyComparator = new TokenBeatKeyComparator(beatOrder);
    }

    // Keeps the first item of the given track for the beat and deletes every other match.
    public FlaggedItem findOrCreate(org.elrotra.bpmdj.mixedit.data.beats.Beat beat, BeatgraphTrack track)
    {
        FlaggedItem found = null;
        tokenKeyComparator.beatKey.compare(beat);
        tokenKeyComparator.seekMatches();
        FlaggedItem current;

        // Every match is visited, so after the loop at most one item is left for this beat, and
        // only one whose track is the given track.
        while((current = (FlaggedItem)tokenKeyComparator.next()) != null) {

            if (found == null && current.getTrack() == track) {
                found = current;
            } else {
                current.delete();
            }
        }

        // When no match belongs to the track, a new item is bound to it, even if items for other
        // tracks were deleted.
        if (found == null) {
            found = FlaggedItem.create();
            found.bind(track, beat);
        }

        // The mark is copied from the beat whether the item was found or newly created.
        found.setMarked(beat.isMarked());
        return found;
    }

    /**
     * Deletes every item for the beat, whatever its track.
     */
    public void removeAll(org.elrotra.bpmdj.mixedit.data.beats.Beat beat)
    {
        FlaggedItem current;
        this.tokenKeyComparator.beatKey.compare(beat);
        this.tokenKeyComparator.seekMatches();

        while((current = (FlaggedItem)this.tokenKeyComparator.next()) != null) {
            current.delete();
        }
    }

}
