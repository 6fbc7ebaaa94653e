package org.elrotra.bpmdj.mixedit.b.update;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.CueKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.CueTokenRegistry;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.bpmdj.mixedit.query.Extent;

/**
 * Links the stored mix segments of every song to new MixEntry and Transition records.
 */
public class SegmentLinker extends MixSegment {

    @Override
    public void register() {
        // finish the pending items first
        for(Extent memo: (ArrayList<Extent>) loadItems()) {
            memo.detach();
        }
        super.register();
    }

    public static void relinkAll() {
        for(Song song: Song.manager.allSongs()) {
            // Each song's relink runs between enterNest and exitNest.
            song.enterNest();
            relink(song);
            song.exitNest();
        }
    }

    private static void relink(Song song) {
        // keep the cursor and mark across the relink
        long index1 = song.getStartTime();
        long mark = song.getLastModified();
        connectLinks(song);
        song.setStartTime(index1);
        song.setLastModified(mark);
    }

    private ArrayList loadItems() {
        CueKeyComparator comparator = new CueKeyComparator(CueTokenRegistry.cueComparator);
        comparator.key = index;
        comparator.seekFirstBounded();
        Extent mixEntryMemo;
        ArrayList memos = new ArrayList();
        while((mixEntryMemo = (Extent)comparator.advance()) != null) {
            memos.add(mixEntryMemo);
        }
        return memos;
    }


    /**
     * Links each segment of the song to a new entry, with a transition to the next segment.
     */
    public static void connectLinks(Song song) {
        ArrayList segments = compareIndex(song);
        int n = segments.size();
        for(int j = 0;j<n;j++) {
            SegmentLinker segment = ((SegmentLinker)segments.get(j));
            // The last segment gets a null successor and so gets an entry but no transition.
            segment.linkTo(song,j+1<n?((SegmentLinker)segments.get(j+1)):null);
        }
        // once all entries are linked, register each segment
        for(SegmentLinker segment : (ArrayList<SegmentLinker>) segments) {
            segment.register();
        }
    }

    private void linkTo(Song song, SegmentLinker next) {
        MixEntry entry = MixEntry.createFor(song);
        // The segment's ints are tags 2-4 of the entry record: order, song and samples per measure
        entry.setOrder(getStartBeat());
        entry.setBeat(getOffset());
        entry.setMode(getEndBeat());
        entry.setCues(getEnvelope());
        entry.setLevel(getFlags());
        // attach the pending items to the new entry
        for(Extent memo: (ArrayList<Extent>) loadItems()) {
            memo.setPosition(entry.index,0);
        }
        if(next == null) {
            return;
        }
        // populate the transition now
        Transition transition = Transition.createFor(song);
        entry.setFade(transition);
        // Tags 2-8 of the transition record, in the order Transition.matches checks the two entries
        transition.setGroup(getStartBeat());
        transition.setPosition(getOffset());
        transition.setLength(getEndBeat());
        transition.setFromTrack(next.getOffset());
        transition.setToTrack(next.getEndBeat());
        transition.setType(getPosition());
        transition.setFromCue(getSequence());
        transition.setVolume(getVolume());
        transition.setMode(getMode());
        transition.setEndTime(getEndPosition());
        transition.setGain((float) getGain());
        transition.setFadeOut(getFadeOut());
        transition.setStartTime(getStartPosition());
        transition.setBpm(getTempo());
        transition.setFadeIn(getFadeIn());
        transition.setEffect(getTransition());
        // The fade ratio is always reset to 1.0 and not copied from the segment.
        transition.setCrossfade(1.0);
    }

    public static ArrayList compareIndex(Song song) {
        TrackComparator comparator = new TrackComparator(MixSegmentRegistry.comparator);
        comparator.stats.setIndex(song.index);
        comparator.pivot = -1;
        comparator.seekFirst();
        SegmentLinker segment;
        ArrayList segments = new ArrayList();
        // Records are sorted by owner, so the scan stops at the first record of another song.
        // Within a song they come in start-beat order, with index breaking ties.
        while(((segment = (SegmentLinker)comparator.advance()) != null) && segment.getOwnerId() == song.index) {
            segments.add(segment);
        }
        return segments;
    }
}
