package org.elrotra.bpmdj.mixedit.constraints;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.SpanSearchKey;
import org.elrotra.bpmdj.mixedit.beatgraph.SpanTable;
import org.elrotra.cache.ObjectTags;
import org.elrotra.index.BitWriter;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Manager;
import org.elrotra.index.PackedIntArray;
import org.elrotra.lock.LockTiming;

/**
 * A matcher that matches songs based on the words of their tracks
 */
public class RecordMatcher implements BitWriter {
    /**
     * Looks up the change set of each matching track.
     */
    final Manager tagRefs;
    private final int bitsPerGroup = 2;

    public RecordMatcher() {
        tagRefs = new Manager(ObjectTags.manager);
    }

    /** finds tag recs */
    @Override
    public ArrayList childrenOf(PackedIntArray bits) {
        LockTiming.acquireTimed();
        ArrayList result = new ArrayList();
        // create the masks
        int bitlen = bits.length * bitsPerGroup;
        long mask0 = mask(bitlen);
        // Example: bitlen 130 gives mask0 and mask1 all ones, mask2 only the top 2 bits, mask3
        // zero.
        long mask1 = mask(bitlen - 64);
        long mask2 = mask(bitlen - 128);
        long mask3 = mask(bitlen - 192);
        // create the key
        SpanSearchKey searchKey = new SpanSearchKey(SpanTable.comparator);
        searchKey.beat = bits.getPacked(0, bitsPerGroup);
        searchKey.offset = bits.getPacked(64, bitsPerGroup);
        searchKey.length = bits.getPacked(128, bitsPerGroup);
        searchKey.rank = bits.getPacked(192, bitsPerGroup);
        // handle if the input was packed
        if (bitlen == 0)
            searchKey.beat = Long.MIN_VALUE;
        else if (bitlen == 64) {
            searchKey.offset = Long.MIN_VALUE;
        } else if (bitlen == 128) {
            searchKey.length = Long.MIN_VALUE;
        } else if (bitlen == 192) {
            searchKey.rank = Long.MIN_VALUE;
        }

        // collect up all items
        searchKey.seekFirst();
        BeatgraphTrack next;
        // Relies on matching tracks coming out of advance() one after another; a match after the
        // first mismatch is never collected.
        while((next = (BeatgraphTrack) searchKey.advance()) != null) {
            // stop at the first track that no longer matches the masked key
            if ((next.getBeat() & mask0) != (searchKey.beat & mask0))
                break;
            if ((next.getOffset() & mask1) != (searchKey.offset & mask1))
                break;
            if ((next.getLength() & mask2) != (searchKey.length & mask2))
                break;
            if ((next.getRank() & mask3) != (searchKey.rank & mask3))
                break;
            // ok, its really the same
            ChangeSet set = tagRefs.find(next);
            if (set != null)
                result.add(set);
        }

        LockTiming.releaseTimed();
        return result;
    }

    /**
     * Keeps the top bitlen bits. Example: bitlen 2 gives 0xC000000000000000; 0 or less gives 0,
     * and 64 or more gives all ones.
     */
    private long mask(int bitlen) {
        if (bitlen <= 0)
            return 0L;
        else if (bitlen >= 64)
            return 0xFFFFFFFFFFFFFFFFL;
        else
            return 0xFFFFFFFFFFFFFFFFL << (64 - bitlen);
    }

    // writes the words of a track into the packed array
    @Override
    public void writeBlock(int ref, PackedIntArray output) {
        // find the appropriate track
        final BeatgraphTrack track = (BeatgraphTrack) BeatgraphTrack.table.get(ref);
        long word0 = track.getBeat();
        long word1 = track.getOffset();
        long word2 = track.getLength();
        long word3 = track.getRank();
        // 32 two-bit entries per word; word0 fills entries 0..31, word1 32..63, and so on.
        final int shifts = 64 / bitsPerGroup;
        // fill the bitpacker
        output.ensureCapacity(4*shifts);
        output.length = 4 * shifts;
        // Mask 3 picks the lowest 2 bits.
        final long mask = (1 << bitsPerGroup) - 1;
        // Walks from the last entry back while shifting right, so entry 0 of each word holds its
        // two most significant bits.
        for (int i = shifts - 1; i >= 0; i--) {
            output.data[i] = (int) (word0 & mask);
            output.data[i + shifts] = (int) (word1 & mask);
            output.data[i + (2*shifts)] = (int) (word2 & mask);
            output.data[i + (3*shifts)] = (int) (word3 & mask);

            // advance
            word0 = word0 >>> bitsPerGroup;
            word1 = word1 >>> bitsPerGroup;
            word2 = word2 >>> bitsPerGroup;
            word3 = word3 >>> bitsPerGroup;
        }
    }

    public int keyOf(ChangeSet changeSet) {
        return changeSet.computeHash();
    }

    @Override
    public int hashOf(Object o) {
        return keyOf((ChangeSet) o);
    }
}
