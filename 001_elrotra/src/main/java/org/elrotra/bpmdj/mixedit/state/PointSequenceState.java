/*
 * Snapshot of a clip's Boundary listeners as PointState values, sorted through ObjectQuickSort's
 * compare hook by position, then offset, then weight. The sorted order makes equals a
 * position-by-position check. store clears the clip's listeners and re-adds a new Boundary for
 * each saved point.
 */
package org.elrotra.bpmdj.mixedit.state;

import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.math.sort.ObjectQuickSort;

class PointSequenceState extends ObjectQuickSort {
    private PointState[] points;

    PointSequenceState(Clip p){
        load(p);
    }

    private void load(Clip beh) {
        points = new PointState[beh.listeners.size()];
        int i = 0;
        // The listener set is read as a TreeSet of Boundary, and the array is sized from it first.
        for (Boundary pot : (TreeSet<Boundary>) beh.listeners) {
            points[i++] = new PointState(pot);
        }
        sort(points);
    }

    @Override
    public boolean equals(Object o) {
        PointSequenceState b = (PointSequenceState) o;
        int nrPoints = points.length;
        if (b.points.length != nrPoints) {
            return false;
        }
        for (int i = 0; i < nrPoints; i++) {
            if (!points[i].equals(b.points[i])) {
                return false;
            }
        }
        return true;
    }

    public void store(Clip clip) {
        // Existing listeners are disposed first so the restored points replace them and do not add
        // to them.
        clip.disposeListeners();
        for (PointState p : points) {
            clip.listeners.add(p.toModel(clip));
        }
    }

    /**
     * Returns 0 only when all three fields are equal.
     */
    public int comparePoints(PointState a, PointState b) {
        if (a.position < b.position) return -1;
        if (a.position > b.position) return 1;
        if (a.offset < b.offset) return -1;
        if (a.offset > b.offset) return 1;
        if (a.weight < b.weight) return -1;
        if (a.weight > b.weight) return 1;

        return 0;
    }

    @Override
    public int compare(Object o, Object o2) {
        return comparePoints((PointState) o, (PointState) o2);
    }

}
