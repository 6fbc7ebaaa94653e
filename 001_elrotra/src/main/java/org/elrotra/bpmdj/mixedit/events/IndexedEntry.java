/*
 * Orders block keys by an integer index first, then by BlockKey.compareWith for equal indexes;
 * compareTo casts its argument, so comparing with any other BlockKey subclass throws
 * ClassCastException.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.BlockKey;

public class IndexedEntry extends BlockKey {

    final int index;

    IndexedEntry(int index, int group, int position) {
        super(group, position);
        this.index = index;
    }

    public int matchesGroup(IndexedEntry block) {
        if (index < block.index) {
            return -1;
        } else if (index > block.index) {
            return 1;
        } else {
            return super.compareWith((BlockKey) block);
        }
    }

    @Override
    public int compareTo(BlockKey o) {
        return matchesGroup((IndexedEntry) o);
    }
}
