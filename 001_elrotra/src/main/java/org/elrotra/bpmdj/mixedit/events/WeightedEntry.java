/*
 * Orders block keys by ascending float weight, deferring to BlockKey.compareWith when neither
 * weight is smaller; a NaN weight makes both tests false, so it also falls through to compareWith.
 * compareTo casts its argument to WeightedEntry.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.BlockKey;

public class WeightedEntry extends BlockKey {

    public WeightedEntry(float weight, int group, int position) {
        super(group, position);
        this.weight = weight;
    }
    public float weight;

    public int compareByWeight(WeightedEntry block) {
        /* sort by weight */
        if (weight < block.weight) {
            return -1;
        } else if (weight > block.weight) {
            return 1;
        } else {
            return super.compareWith((BlockKey) block);
        }
    }

    @Override
    public int compareTo(BlockKey o) {
        return compareByWeight((WeightedEntry) o);
    }
}
