package org.elrotra.bpmdj.mixedit.constraints;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.process.beatgraph.SpanSearchKey;
import org.elrotra.bpmdj.mixedit.playback.CueFactory;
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
        tagRefs = new Manager(ChangeSet.changeTable);
    }

    /** finds tag recs */
    @Override
    public ArrayList findMatches(PackedIntArray bits) {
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
        SpanSearchKey searchKey = new SpanSearchKey(CueFactory.comparator);
        searchKey.word0 = bits.getPacked(0, bitsPerGroup);
        searchKey.word1 = bits.getPacked(64, bitsPerGroup);
        searchKey.word2 = bits.getPacked(128, bitsPerGroup);
        searchKey.word3 = bits.getPacked(192, bitsPerGroup);
        // handle if the input was packed
        if (bitlen == 0)
            searchKey.word0 = Long.MIN_VALUE;
        else if (bitlen == 64) {
            searchKey.word1 = Long.MIN_VALUE;
        } else if (bitlen == 128) {
            searchKey.word2 = Long.MIN_VALUE;
        } else if (bitlen == 192) {
            searchKey.word3 = Long.MIN_VALUE;
        }

        // collect up all items
        searchKey.rewind();
        BeatgraphTrack next;
        // Relies on matching tracks coming out of next() one after another; a match after the
        // first mismatch is never collected.
        while((next = (BeatgraphTrack) searchKey.next()) != null) {
            // stop at the first track that no longer matches the masked key
            if ((next.word0() & mask0) != (searchKey.word0 & mask0))
                break;
            if ((next.word1() & mask1) != (searchKey.word1 & mask1))
                break;
            if ((next.word2() & mask2) != (searchKey.word2 & mask2))
                break;
            if ((next.word3() & mask3) != (searchKey.word3 & mask3))
                break;
            // ok, its really the same
            ChangeSet set = tagRefs.lookup(next);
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
        final BeatgraphTrack track = BeatgraphTrack.table.get(ref);
        long word0 = track.word0();
        long word1 = track.word1();
        long word2 = track.word2();
        long word3 = track.word3();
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
    public int keyOf(Object o) {
        return keyOf((ChangeSet) o);
    }
}
