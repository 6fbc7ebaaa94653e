package org.elrotra.bpmdj.mixedit.changes;

/**
 * Two positions that SongComparator lines up: an entry of the first song and an entry of the
 * second.
 */
class IndexPair {
    final int first;
    final int second;

    IndexPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
