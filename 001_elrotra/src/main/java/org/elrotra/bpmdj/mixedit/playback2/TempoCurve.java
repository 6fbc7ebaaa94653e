/*
 * Holds a piecewise-linear curve as a doubly linked list of points, indexed by a TreeMap from each
 * point's x. Prepend and append change only the list, so rebuildIndex must run before lookups see
 * new points.
 */
package org.elrotra.bpmdj.mixedit.playback2;

import java.util.TreeMap;

class TempoCurve {
    CurvePoint head;
    CurvePoint tail;
    TreeMap<Double, CurvePoint> segments = new TreeMap<>();

    /**
     * Returns the value of the temporal curve at a certain sample frame
     * @param temps
     */
    public double valueAt(double temps) {
        // Needs a point at or below temps; otherwise floorEntry returns null and this throws.
        CurvePoint previous = segments.floorEntry(temps).getValue();
        // Point x=100, y=2, slope=0.5 at temps=104 gives 4*0.5+2=4.
        return (temps - previous.x) * previous.slope + previous.y;
    }

    CurvePoint segmentAt(double temps) {
        return segments.floorEntry(temps).getValue();
    }

    /**
     * Prepend to the head
     * @param p1
     */
    public void prepend(CurvePoint p1) {
        if(head == null) {
            head = p1;
            tail = head;
        } else {
            p1.next = head;
            head.previous = p1;
            head = p1;
        }
    }
    public void append(CurvePoint after) {
        if(head == null) {
            head = after;
            tail = head;
        } else {
            tail.next = after;
            after.previous = tail;
            tail = after;
        }
    }
    void rebuildIndex() {
        segments.clear();
        CurvePoint at= head;
        while(at != null) {
            // With a duplicate x, the later point in the list replaces the earlier one.
            segments.put(at.x, at);
            at = at.next;
        }
    }

    public void clear() {
        head = null;
        tail = null;
        segments.clear();
    }
}
