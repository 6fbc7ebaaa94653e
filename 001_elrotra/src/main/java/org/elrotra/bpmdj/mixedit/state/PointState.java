/*
 * Copy of one Boundary's level index, end and start values; toModel builds a new Boundary for a
 * clip and writes the saved start through setTime.
 */
package org.elrotra.bpmdj.mixedit.state;

import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

class PointState {
    int position;
    double weight;
    double offset;

    public PointState(Boundary p) {
        this.position = p.level.getIndex();
        this.offset = p.getEnd();
        this.weight = p.getStart();
    }

    @Override
    public boolean equals(Object o) {
        PointState b = (PointState) o;
        return position == b.position &&
                weight == b.weight &&
                offset == b.offset;
    }

    public Boundary toModel(Clip clip) {
        Boundary n = new Boundary(clip, position);
        n.setEnd(offset);
        n.setTime(weight);
        return n;
    }
}
