package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.index.IndexKey;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.data.records.CueRecord;

public class CueKeyComparator extends IndexKey{
    public int key;
    final CueComparator owner;

    public CueKeyComparator(CueComparator owner)
    {
        super(owner);
        this.owner = owner;
    }

    /**
     * Matches on page only, so one key covers every cue on that page.
     */
    public int compareHandle(CueRecord cue)
    {
        if (cue.page > this.key) {
            return 1;
        } else if (cue.page < this.key) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareNode(Record node)
    {
        return this.compareHandle((CueRecord)node);
    }
}
