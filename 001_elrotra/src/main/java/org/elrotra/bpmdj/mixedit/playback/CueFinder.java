/*
 * Beatgraph index that adds a cursor bounded to one beat. It uses that cursor either to keep at
 * most one FlaggedItem per beat and track, or to delete all of a beat's items. The cursor field is
 * package-visible and CueIndex.findFirst also seeks it, so calls that use it must not be
 * interleaved.
 */
package org.elrotra.bpmdj.mixedit.playback;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphIndex;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenBeatKeyComparator;
import org.elrotra.bpmdj.mixedit.queue.Track;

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

        // Built after super.onLoaded has run, over the inherited beatOrder.
        tokenKeyComparator = new TokenBeatKeyComparator(beatOrder);
    }

    // Keeps the first item of the given track for the beat and deletes every other match.
    public FlaggedItem findOrCreate(Track beat, BeatgraphTrack track)
    {
        FlaggedItem found = null;
        tokenKeyComparator.beatKey.setValue(beat);
        tokenKeyComparator.seekFirstBounded();
        FlaggedItem current;

        while((current = (FlaggedItem)tokenKeyComparator.advance()) != null) {

            if (found == null && current.getTrack() == track) {
                found = current;
            } else {
                current.remove();
            }
        }

        // Example: with items for the beat on tracks A, B and A, track A keeps the first A and
        // removes B and the second A. With track C all three are removed and a new item is made.
        if (found == null) {
            found = FlaggedItem.getActive();
            found.setTrackAndElement(track, beat);
        }

        // Runs for found and new items alike, so the mark always follows the beat.
        found.setMarked(beat.isMarked());
        return found;
    }

    public void removeAll(Track beat)
    {
        FlaggedItem current;
        this.tokenKeyComparator.beatKey.setValue(beat);
        this.tokenKeyComparator.seekFirstBounded();

        while((current = (FlaggedItem)this.tokenKeyComparator.advance()) != null) {
            current.remove();
        }
    }

}
