package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.index.IndexOrder;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.items.TokenItem;

public class TokenComparator extends IndexOrder{
    public int compareTokens(TokenItem first, TokenItem second)
    {
        // Orders by time, then by index, then by id, so two distinct tokens never compare equal.
        if (first.time < second.time) {
            return -1;
        } else if (first.time > second.time) {
            return 1;
        } else if (first.index < second.index) {
            return -1;
        } else if (first.index > second.index) {
            return 1;
        } else if (first.id < second.id) {
            return -1;
        } else if (first.id > second.id) {
            return 1;
        } else{
            return 0;
        }
    }    
    @Override
    public int compareNodes( Record first, Record second)
    {
        return this.compareTokens((TokenItem)first, (TokenItem) second);
    }    
}
