/*
 * Compares two Song objects and their mix entries, either as a yes/no equality test or as a sorted
 * set of labels naming what differs. Both public methods fetch each song's entries from
 * MixEntry.registry, pair them up with alignPairs, and then compare each pair field by field.
 * equalSongs stops at the first difference, while diffSongs collects every label. Cues are
 * compared by keying each entry's effects by index in a TreeMap and walking the union of keys. The
 * class keeps no state, so its methods may be called in any order.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.query.Extent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public class SongComparator {

    /**
     * Returns false at the first differing song field. It then requires every entry of song1 to be
     * paired with an entry of song2, and each pair to pass sameTrack. When song1 has no entries,
     * the empty alignment matches a size of zero, so entries of song2 are not looked at.
     */
    public static boolean equalSongs(Song song1, Song song2) {
        // set meta
        if (song1.getDuration() != song2.getDuration()) {
            return false;
        }
        if (song1.getStartTime() != song2.getStartTime()) {
            return false;
        }
        if (song1.getDuration() != song2.getDuration()) {
            return false;
        }
        if (song1.getLastModified() != song2.getLastModified()) {
            return false;
        }
        if (song1.getChannel() > song2.getChannel()) {
            return false;
        }
        if (song1.getBeatCount() != song2.getBeatCount()) {
            return false;
        }
        if (song1.getTempo() != song2.getTempo()) {
            return false;
        }

        // entries
        ArrayList<MixEntry> entries1 = MixEntry.registry.findEntries(song1);
        ArrayList<MixEntry> entries2 = MixEntry.registry.findEntries(song2);
        // A song1 entry left unpaired, because song2 ran out or no beat matched, makes the sizes
        // differ and the songs unequal.
        ArrayList<IndexPair> align = alignPairs(entries1, entries2);
        if (align.size() != entries1.size()) {
            return false;
        }
        for (IndexPair i : align) {
            MixEntry track1 = entries1.get(i.first);
            MixEntry track2 = entries2.get(i.second);
            if (!sameTrack(track1, track2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs entries by position after a single shift. It finds the first entry of entries2 whose
     * beat equals the beat of entries1's first entry, then pairs index i with that offset plus i
     * until either list ends. For beats [4,8,12] against [0,4,8,12], the offset is 1 and the pairs
     * are (0,1),(1,2),(2,3). Only the first beat is searched for.
     */
    private static ArrayList<IndexPair> alignPairs(ArrayList<MixEntry> entries1, ArrayList<MixEntry> entries2) {
        // find matching entries
        ArrayList<IndexPair> align = new ArrayList<>();

        if (entries1.size() > 0) {
            int first = 0;
            // If no beat matches, first ends at entries2.size() and the loop below adds no pairs.
            while (first < entries2.size() && entries1.get(0).getBeat() != entries2.get(first).getBeat()) {
                first++;
            }
            // take all the rest that matches
            for (int i = 0; i < entries1.size() && first < entries2.size(); i++, first++) {
                align.add(new IndexPair(i, first));
            }
        }
        return align;
    }

    /**
     * Returns false at the first difference between two paired entries. Fingerprints are compared
     * by array content, the cue objects with Objects.equals, and effects only where isNonEmpty
     * holds.
     */
    private static boolean sameTrack(MixEntry entry1, MixEntry entry2) {
        // identifying details
        if (!Arrays.equals(entry1.getFingerprint(), entry2.getFingerprint())) {
            return false;
        }

        // simple details
        if (entry1.getStart() != entry2.getStart()) {
            return false;
        }
        if (entry1.getLength() != entry2.getLength()) {
            return false;
        }
        if (entry1.getMode() != entry2.getMode()) {
            return false;
        }
        if (entry1.getBeat() != entry2.getBeat()) {
            return false;
        }
        if (entry1.getVolume() != entry2.getVolume()) {
            return false;
        }

        // map stuff
        Object vals1 = entry1.getCues();
        Object vals2 = entry2.getCues();
        if (!equalValues(vals1, vals2)) {
            return false;
        }

        // compare the active cues
        TreeMap<Integer, Extent> a1 = indexActiveCues(entry1);
        TreeMap<Integer, Extent> a2 = indexActiveCues(entry2);
        if (!sameCues(a1, a2)) {
            return false;
        }

        // transition details
        Transition t1 = entry1.getFade();
        if (t1 != null) {
            Transition t2 = entry2.getFade();
            if (t2 == null) {
                return false;
            }
            if (!sameTrackDetails(t1, t2)) {
                return false;
            }
        }

        // match
        return true;
    }

    /**
     * Collects one label per kind of difference instead of stopping at the first. The TreeSet
     * keeps labels sorted and drops repeats, so color appears once even if several entry pairs
     * differ in start. Each song field maps to a fixed label; for example, a differing artist adds
     * description and a differing name adds title.
     */
    public static TreeSet<String> diffSongs(Song song1, Song song2) {
        TreeSet<String> results = new TreeSet<>();

        // check metadata
        if (!equalValues(song1.getArtist(), song2.getArtist())) {
            results.add("description");
        }
        if (!equalValues(song1.getAlbum(), song2.getAlbum())) {
            results.add("tags");
        }
        if (!equalValues(song1.getFilePath(), song2.getFilePath())) {
            results.add("dj");
        }
        if (!equalValues(song1.getName(), song2.getName())) {
            results.add("title");
        }
        if (!equalValues(song1.getBeginPoint(), song2.getBeginPoint())) {
            results.add("image");
        }

        // check song count
        if (song1.getChannel() != song2.getChannel()) {
            results.add("song count");
        }

        // get entry list
        ArrayList<MixEntry> entries1 = MixEntry.registry.findEntries(song1);
        ArrayList<MixEntry> entries2 = MixEntry.registry.findEntries(song2);

        // align entries
        ArrayList<IndexPair> align = alignPairs(entries1, entries2);

        // compare MixEntry stuff
        for (IndexPair i : align) {
            MixEntry track1 = entries1.get(i.first);
            MixEntry track2 = entries2.get(i.second);
            diffTrack(results, track1, track2);
        }
        return results;
    }

    /**
     * Adds cues when the keyed effects differ, and unlike sameTrack it keys every effect,
     * including empty ones.
     */
    private static void diffTrack(TreeSet<String> results, MixEntry entry1, MixEntry entry2) {
        // compare the color
        if (entry1.getStart() != entry2.getStart()) {
            results.add("color");
        }

        // check cues
        TreeMap<Integer, Extent> a1 = indexCues(entry1);
        TreeMap<Integer, Extent> a2 = indexCues(entry2);
        if (!sameCues(a1, a2)) {
            results.add("cues");
        }
    }

    /**
     * Walks the ascending union of both key sets. A key present in only one map returns false, as
     * does any pair whose start or end times differ. Two empty maps match.
     */
    private static boolean sameCues(TreeMap<Integer, Extent> a1, TreeMap<Integer, Extent> a2) {
        // get all keys, step incrementally across entries and compare
        TreeSet<Integer> keys = new TreeSet<>();
        keys.addAll(a1.keySet());
        keys.addAll(a2.keySet());

        for (Integer key : keys) {
            Extent cue1 = a1.get(key);
            Extent cue2 = a2.get(key);
            if (cue1 == null || cue2 == null) {
                return false;
            }
            // compare cues
            if (!sameCue(cue1, cue2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameCue(Extent cue1, Extent cue2) {
        if (cue1.getStartTime() != cue2.getStartTime()) {
            return false;
        }
        if (cue1.getEndTime() != cue2.getEndTime()) {
            return false;
        }

        return true;
    }

    /**
     * When two effects share an index, the later one in the array replaces the earlier in the map.
     */
    private static TreeMap<Integer, Extent> indexCues(MixEntry e) {
        // map cues
        Extent[] cues = e.getEffects();
        TreeMap<Integer, Extent> a1 = new TreeMap<>();
        for (Extent c : cues) {
            a1.put(c.getIndex(), c);
        }
        return a1;
    }

    private static TreeMap<Integer, Extent> indexActiveCues(MixEntry e) {
        // map cues
        Extent[] cues = e.getEffects();
        TreeMap<Integer, Extent> a1 = new TreeMap<>();
        for (Extent c : cues) {
            if (c.isNonEmpty()) {
                a1.put(c.getIndex(), c);
            }
        }
        return a1;
    }

    private static boolean sameTrackDetails(Transition t1, Transition t2) {
        if (t1.getType() != t2.getType()) {
            return false;
        }
        if (t1.getStartTime() != t2.getStartTime()) {
            return false;
        }
        if (t1.getEndTime() != t2.getEndTime()) {
            return false;
        }
        if (t1.getFadeIn() != t2.getFadeIn()) {
            return false;
        }
        if (t1.getBpm() != t2.getBpm()) {
            return false;
        }
        if (t1.getDuration() != t2.getDuration()) {
            return false;
        }
        if (t1.getFadeOut() != t2.getFadeOut()) {
            return false;
        }
        if (t1.getCrossfade() != t2.getCrossfade()) {
            return false;
        }
        if (t1.getFromCue() != t2.getFromCue()) {
            return false;
        }
        if (t1.getMode() != t2.getMode()) {
            return false;
        }
        if (!equalValues(t1.getEffect(), t2.getEffect())) {
            return false;
        }
        if (t1.getTempo() != t2.getTempo()) {
            return false;
        }
        if (t1.getToTrack() != t2.getToTrack()) {
            return false;
        }

        // match
        return true;
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal to any non-null value.
     */
    private static boolean equalValues(Object foo, Object bar) {
        return Objects.equals(foo, bar);
    }
}
