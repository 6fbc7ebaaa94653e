package org.elrotra.bpmdj.mixedit.conduit;

import java.util.TreeSet;

/**
 * Raw sorted set tied to the list that made it; elements must be mutually Comparable or the
 * TreeSet ordering throws on add.
 */
public class ConduitSet extends TreeSet {
    final ObservableList outer;

    ConduitSet(ObservableList outer) {
        super();
        this.outer = outer;
    }

    /**
     * Copies the elements of others one by one, so the ordering is the natural one and not taken
     * from others.
     */
    ConduitSet(ObservableList outer, ConduitSet others) {
        super();
        this.outer = outer;
        for (Object o : others) add(o);
    }
}
