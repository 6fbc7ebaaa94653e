/*
 * Holds the start, bridge and end segment sets and derives per-segment figures from them. Each
 * edit method changes the sets and then calls recompute. recompute obtains the cached MixSolution
 * for the three sets, totals its zones and builds weight and duration maps keyed by item label. It
 * then widens the active set with labels from a solution that has no start segments. apply stores
 * the sets in the mix track's meta item, and weightOf, durationOf and isActive read the results.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import java.util.TreeMap;
import java.util.TreeSet;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.index.Item;
import org.elrotra.index.TreeNode;
import org.elrotra.lock.LockHelper;

/**
 * Segment-level constraints: keeps the start, end and bridge sets and recomputes
 * the weight and duration of every segment from the matching solution.
 */
public class SegmentConstraints {
    final SegmentSet startSet= new SegmentSet();
    final SegmentSet endSet= new SegmentSet();
    final SegmentSet bridgeSet= new SegmentSet();
    final TreeSet allSegments = new TreeSet();
    public int totalBeats;
    public int totalDuration;
    private static final ByteStringList noSegments = new ByteStringList();

    public void apply() {
        // The shared lock is released before the sets are stored in the settings record's view
        // (as loadFrom reads them) and timing restarts after it; apply,
        // bridgeStart, bridgeEnd, unlinkSegment and recompute all keep this same bracket.
        LockHelper.releaseSharedLock();
        AppContext.database.mixTrack.getMetaItem().setTags(startSet, bridgeSet, endSet);
        LockHelper.startTiming();
    }

    /**
     * Replaces all three sets from the view: included tags become the start set, the sort order
     * becomes the bridge set and excluded tags become the end set.
     */
    public void loadFrom(ConstraintView view) {
        startSet.clear();
        endSet.clear();
        bridgeSet.clear();
        startSet.addAll(view.getIncludedTags());
        bridgeSet.addAll(view.getSortOrder());
        endSet.addAll(view.getExcludedTags());
        this.recompute();
    }

    /**
     * The pair goes into all three sets; this method does not release the lock itself, but
     * recompute does.
     */
    public void addPair(ByteString start, ByteString end) {
        startSet.addPair(start, end);
        bridgeSet.addPair(start, end);
        endSet.addPair(start, end);
        this.recompute();
    }

    public boolean inStartSet(ByteString key) {
        return startSet.contains(key);
    }

    public boolean inEndSet(ByteString key) {
        return endSet.contains(key);
    }

    public boolean inBridgeSet(ByteString key) {
        return bridgeSet.contains(key);
    }

    /**
     * Removes the key from the bridge set only when the start set holds it; recompute runs even
     * when nothing was removed.
     */
    public void bridgeStart(ByteString key) {
        LockHelper.releaseSharedLock();
        if(startSet.containsKey(key)) bridgeSet.remove(key);
        this.recompute();
        LockHelper.startTiming();
    }

    /**
     * Only a key already in the bridge set is taken out of the start and end sets; otherwise the
     * sets stay as they are.
     */
    public void unlinkSegment(ByteString key) {
        LockHelper.releaseSharedLock();
        if(bridgeSet.containsKey(key)) {
            startSet.remove(key);
            endSet.remove(key);
        }
        this.recompute();
        LockHelper.startTiming();
    }

    public void bridgeEnd(ByteString key) {
        LockHelper.releaseSharedLock();
        if(endSet.containsKey(key)) bridgeSet.remove(key);
        this.recompute();
        LockHelper.startTiming();
    }

    /**
     * Updates the segment constraints
     */
    public void recompute() {
        LockHelper.releaseSharedLock();
        EditorContext ctx = EditorContext.primary;
        // allSegments is rebuilt from the union of the three sets before the solution is fetched,
        // and the second solution's labels are added to it below.
        allSegments.clear();
        allSegments.addAll(startSet);
        allSegments.addAll(endSet);
        allSegments.addAll(bridgeSet);
        MixSolution solution = MixSolution.obtain(ctx,startSet,bridgeSet,endSet);
        TreeMap weights = new TreeMap();
        TreeMap durations = new TreeMap();
        // totalBeats starts from the solution's own sum, and totalDuration is summed from the
        // zone durations in the loop below.
        this.totalBeats = solution.totalLength;
        this.totalDuration = 0;
        for(TreeNode zone : (TreeSet<TreeNode>) solution.zones) {
            this.totalDuration += zone.flags3;
            // Labels are collected into a set per zone, so a label carried by several items of one
            // zone counts that zone once. Example: zone A with depth 3 and flags3 10 holds items
            // x, x and y, and zone B with depth 2 and flags3 5 holds x. This gives weights x=5 and
            // y=3, and durations x=15 and y=10.
            TreeSet segments = new TreeSet();
            for(Item object: (Iterable<Item>) zone.items()) {
                ByteString key = object.getLabel();
                if(!key.isEmpty()) { // skip empty keys
                    segments.add(key);
                }
            }
            for(ByteString segment: (TreeSet<ByteString>) segments) { // we do each segment once
                accumulate(weights, segment, zone.depth);
                accumulate(durations, segment, zone.flags3);
            }
        }
        // The fields are replaced only after both maps are complete.
        this.weights = weights;
        this.durations = durations;
        // fetch all segments
        MixSolution nosolution = MixSolution.obtain(ctx,noSegments,bridgeSet,endSet);
        for(TreeNode zone : (TreeSet<TreeNode>) nosolution.zones) {
            for(Item object: (Iterable<Item>) zone.items()) {
                this.allSegments.add(object.getLabel());
            }
        }

        LockHelper.startTiming();
    }

    /**
     * Accumulates values per key
     */
    private void accumulate(TreeMap container, ByteString key, int weight) {
        // A missing key counts as 0, so the first call for a key stores the weight itself.
        Integer current = (Integer) container.get(key);
        container.put(key, (current == null ? 0 : current.intValue()) + weight);
    }

    public boolean isActive(ByteString segment) {
        return allSegments.contains(segment);
    }

    public TreeMap weights;
    public TreeMap durations;

    public int weightOf(ByteString segment) {
        // Before the first recompute the map is null and every segment reports 0, as does any
        // segment absent from the map.
        if(weights == null) return 0;
        Integer i = (Integer)weights.get(segment);
        if(i == null) return 0;
        return i.intValue();
    }

    public int durationOf(ByteString segment) {
        if(durations == null) return 0;
        Integer i = (Integer)durations.get(segment);
        if(i == null) return 0;
        return i.intValue();
    }
}
