package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;

public class TokenKeyComparator extends IndexCursor
{
    
    public long timeKey;
    public long indexKey;
    final TokenComparator owner;

    public TokenKeyComparator(TokenComparator owner)
    {
        super(owner);
        this.owner = owner;
    }

    /**
     * Compares start (timeKey) and end (indexKey) only, so a search with this key matches every
     * record that shares both values.
     */
    public int compareHandle(Segment item)
    {
        if (item.start > this.timeKey) {
            return 1;
        } else if (item.start < this.timeKey) {
            return -1;
        } else if (item.end > this.indexKey) {
            return 1;
        } else if (item.end < this.indexKey) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareNode(Record node)
    {
        return this.compareHandle((Segment)node);
    }    
    
}
