/*
 * Observable collection: each add or remove notifies observers, even when the removal finds
 * nothing. snapshot returns a ConduitSet of the current items under the same lock.
 */
package org.elrotra.bpmdj.mixedit.conduit;

public class ObservableList extends org.elrotra.events.Observable2 {
    public synchronized void addItem(Object o) {
        items.add(o);
        notifyChanged();
    }

    public synchronized void removeItem(Object o) {
        if (items.remove(o)) ;
        notifyChanged();
    }

    public synchronized ConduitSet snapshot() {
        return new ConduitSet(this, items);
    }

    ConduitSet items = new ConduitSet(this);
}
