/*
 * Computes and caches the zone result for one combination of start, bridge and end segment lists.
 * The constructor copies the lists, asks the context's tree differ for zones, sums their depth and
 * flags3, splits them into active and idle sets, and measures the depth of registry nodes that
 * have no references. obtain serves solutions from a static cache of up to eight, which is emptied
 * whenever the combined version stamp changes, so callers can share instances.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.TreeSet;

import org.elrotra.buffer.ByteStringList;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Item;
import org.elrotra.index.TreeNode;
import org.elrotra.lock.LockTiming;

/**
 * Snapshot of a constraint solution: the segment lists and computed zones for a given configuration.
 */
public class MixSolution {
    final ByteStringList startSet = new ByteStringList();
    final ByteStringList bridgeSet = new ByteStringList();
    final ByteStringList endSet = new ByteStringList();
    public final TreeSet zones;
    public final TreeSet activeZones = new TreeSet();
    public final TreeSet idleZones = new TreeSet();
    public int totalLength;
    public int totalDuration;
    public int unboundLength;

    /**
     * Returns true if the supplied constraints match the
     * constraints with which this solution was created
     */
    public boolean matches(ByteStringList startSet, ByteStringList bridgeSet, ByteStringList endSet) {
        return this.startSet.sameAs(startSet)
            && this.bridgeSet.sameAs(bridgeSet)
            && this.endSet.sameAs(endSet);
    }

    public MixSolution(EditorContext ctx, ByteStringList startSet, ByteStringList bridgeSet,ByteStringList endSet) {
        this.startSet.replaceWith(startSet);
        this.bridgeSet.replaceWith(bridgeSet);
        this.endSet.replaceWith(endSet);
        LockTiming.acquireTimed();
        // The differ takes its arguments as start, end, bridge, not in this constructor's start,
        // bridge, end order.
        this.zones = ctx.treeDiffer.diff(startSet,endSet, bridgeSet);
        this.activeZones.clear();
        this.idleZones.clear();
        for(TreeNode zone : (TreeSet<TreeNode>) zones) {
            totalLength += zone.depth;
            totalDuration += zone.flags3;
            // detachFromRegistry is called on every zone. A true result marks the zone active
            // without looking at depth; otherwise a positive depth makes it active.
            if (zone.detachFromRegistry()) {
                activeZones.add(zone);
            } else if(zone.depth > 0){
                activeZones.add(zone);
            } else {
                idleZones.add(zone);
            }
        }
        // unboundLength sums the depth of every registry node with no references; isFeasible
        // compares this sum with totalLength.
        for(TreeNode node : (Iterable<TreeNode>) (Iterable<?>) TreeNode.registry.getPrimaryIndex()) {
            if(node.refCount() == 0) {
                this.unboundLength += node.depth;
            }
        }
        LockTiming.releaseTimed();
    }

    //region CACHE
    private static Deque recent = new ArrayDeque(); // The last 8 solutions
    public static int cacheStamp;

    /**
     * A matching cached solution is removed and re-added at the front, so the deque runs from most
     * to least recently obtained and the trim drops the oldest. A ninth distinct combination
     * therefore evicts the least recently used one.
     */
    public static MixSolution obtain(EditorContext ctx, ByteStringList startSet, ByteStringList bridgeSet, ByteStringList endSet) {
        refreshCache();
        Iterator it = recent.iterator();
        MixSolution solution = null;
        while(it.hasNext()) {
            solution = (MixSolution) it.next();
            if(solution.matches(startSet, bridgeSet, endSet)) {
                it.remove();
                break;
            } else solution = null;
        }
        if(solution == null) {
            solution = new MixSolution(ctx, startSet, bridgeSet, endSet);
        }
        recent.addFirst(solution);
        while(recent.size() > 8) recent.removeLast();
        return solution;
    }

    private static void refreshCache() {
        // The stamp is the XOR of the tags root version and the pair index version; any change to
        // it discards all cached solutions.
        int newCacheStamp = Item.manager.tagsRoot.getVersion() ^ ChangeSet.manager.byPair.getVersion();
        if(newCacheStamp != cacheStamp) {
            recent.clear();
            cacheStamp = newCacheStamp;
        }
    }
    //endregion

    public boolean isFeasible() {
        return this.totalLength == this.unboundLength;
    }
}
