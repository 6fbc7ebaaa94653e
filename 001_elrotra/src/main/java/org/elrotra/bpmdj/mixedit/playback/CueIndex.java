/*
 * Lookup helper over the beatgraph orders. It finds one FlaggedItem by page and position, collects
 * every item at a position, or keeps only the first item of a beat. Its three cursors are built at
 * construction over BeatgraphIndex's static orders. findFirst instead borrows the owner
 * CueFinder's cursor and so overwrites that cursor's key.
 */
package org.elrotra.bpmdj.mixedit.playback;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphIndex;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatPositionKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionComparator2;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenBeatKeyComparator;
import org.elrotra.bpmdj.mixedit.queue.Track;

public class CueIndex{
    private BeatPositionKeyComparator beatPositionKey;    
    private TokenBeatKeyComparator beatKey;
    private PositionComparator2 positionComparator;
    final CueFinder owner;

    public CueIndex(CueFinder owner)
    {
        this.owner = owner;
        beatPositionKey = new BeatPositionKeyComparator(BeatgraphIndex.beatPositionOrder);
        beatKey = new TokenBeatKeyComparator(BeatgraphIndex.beatOrder);
        positionComparator = new PositionComparator2(BeatgraphIndex.positionOrder);
    }

    protected FlaggedItem findIn(int position, int page)
    {        
        this.beatPositionKey.beatKey.setIndex(page);
        this.beatPositionKey.positionKey.setIndex(position);
        
        // Position 0 is not looked up exactly. The cursor seeks from the page and position keys,
        // and its first item is returned only if its beat equals page, so a page with no items
        // yields null. Any other position needs an exact match on both keys.
        if (position == 0) {

            beatPositionKey.seekFirst();
            FlaggedItem item = (FlaggedItem)beatPositionKey.advance();
            if (item != null && item.getBeat() == page) {
                return item;
            }else{
                return null;
            }

        } else {
            return (FlaggedItem) beatPositionKey.seekExact();
        }
    }

    public FlaggedItem find(int position, int page)
    {
        return findIn(position, page);
    }

    public ArrayList findAll(int position)
    {
        this.positionComparator.sortKey.setIndex(position);
        this.positionComparator.seekFirstBounded();
        // Returns an empty list when nothing matches the position.
        ArrayList list = new ArrayList();
        
        FlaggedItem item;
        while((item = (FlaggedItem)this.positionComparator.advance()) != null) {
            list.add(item);
        }
        
        return list;
    }


    // Returns the first item for the beat and deletes the other matches.
    public FlaggedItem findFirst(Track beat)
    {
        FlaggedItem first = null;
        this.owner.tokenKeyComparator.beatKey.setValue(beat);
        this.owner.tokenKeyComparator.seekFirstBounded();
        FlaggedItem current;
        // Unlike CueFinder.findOrCreate, this ignores the track and never creates an item, so it
        // returns null when the beat has no items.
        while((current = (FlaggedItem)this.owner.tokenKeyComparator.advance()) != null) {
            if (first == null) {
                first = current;
            } else {
                current.remove();
            }
        }
        return first;
    }
}
