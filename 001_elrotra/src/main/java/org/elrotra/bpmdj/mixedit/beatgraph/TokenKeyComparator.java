package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.index.IndexKey;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.items.TokenItem;

public class TokenKeyComparator extends IndexKey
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
     * Compares time and index only, so a search with this key matches every id that shares both
     * values.
     */
    public int compareHandle(TokenItem item)
    {
        if (item.time > this.timeKey) {
            return 1;
        } else if (item.time < this.timeKey) {
            return -1;
        } else if (item.index > this.indexKey) {
            return 1;
        } else if (item.index < this.indexKey) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareNode(Record node)
    {
        return this.compareHandle((TokenItem)node);
    }    
    
}
