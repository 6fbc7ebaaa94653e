/*
 * Search cursor over the interval index that compares only a record's bounds.value with key.value
 * and ignores index, so every record sharing that key compares equal. The result is positive when
 * the record's value is the greater one.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.query.Extent;

public class CueIntervalKey extends IndexCursor
{
    
    public final IntKey key = new IntKey();
    final CueIntervalComparator owner;

    public CueIntervalKey(CueIntervalComparator owner)
    {
        super(owner);
        this.owner = owner;
    }

    public int compareHandle(Extent cue)
    {
        if (cue.bounds.value > this.key.value) {
            return 1;
        } else if (cue.bounds.value < this.key.value) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareNode(Record node)
    {
        return this.compareHandle((Extent)node);
    }
}
