/*
 * Search cursor over the page-ordered cue index that compares only a record's page with key and
 * ignores index. A record on page 5 against key 3 gives 1, and all records on one page compare 0.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.query.Extent;

public class CueKeyComparator extends IndexCursor{
    public int key;
    final CueComparator owner;

    public CueKeyComparator(CueComparator owner)
    {
        super(owner);
        this.owner = owner;
    }

    public int compareHandle(Extent cue)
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
        return this.compareHandle((Extent)node);
    }
}
