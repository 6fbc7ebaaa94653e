package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.data.shapes.Region;

/**
 * An int sort key; equal keys are equal objects.
 */
public class IntKey {
    public int value;

    public void set(int value) {
        this.value = value;
    }

    public void setFrom(Region region) {
        this.value = CueToken.getBoundsKey(region);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntKey && ((IntKey) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
