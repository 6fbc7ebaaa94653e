/*
 * Gathers the records a PageStore reports as changed into this observable sorted set; the
 * constructor registers with the store, and changed casts each notification to Record before
 * adding it.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.events.ObservableSortedSet;
import org.elrotra.cache2.ChangeListener2;
import org.elrotra.cache2.PageStore;
import org.elrotra.cache2.Record;

class SelectionListener
        extends ObservableSortedSet
        implements ChangeListener2 {

    SelectionListener(PageStore store) {
        store.addChangeListener(this);
    }

    public void handleInfo(Record item) {
        add(item);
    }

    @Override
    public void changed(Object record) {
        handleInfo((Record) record);
    }
}
