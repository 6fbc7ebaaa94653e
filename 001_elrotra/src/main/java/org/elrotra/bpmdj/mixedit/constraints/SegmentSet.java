package org.elrotra.bpmdj.mixedit.constraints;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;

/**
 * The segment keys of one constraint set (start, bridge or end).
 */
final class SegmentSet extends ByteStringList {

    /**
     * Adds both ends of a segment.
     */
    public void addPair(ByteString start, ByteString end) {
        addValue(start);
        addValue(end);
    }

    public boolean containsKey(ByteString key) {
        return contains(key);
    }
}
