package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.bpmdj.mixedit.conduit.ConduitBase;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;

/**
 * Dispatches changes to all entry groups
 */
class ChangeDispatcher extends ConduitBase {
    /**
     * Removes the connection's entries from every group at once, on the caller's thread, holding
     * the groupCache lock that NotifyTask also takes.
     */
    public void notifyListeners(ServerConnection sc) {
        synchronized (EntryRegistry.groupCache) {
            for (Object o : EntryRegistry.groupCache) {
                EntryGroup eg = (EntryGroup) o;
                eg.removeEntriesFor(sc);
            }
        }
    }

    public void scheduleNotify(ServerConnection sc) {
        // Defers the work to the connection's scheduler instead of reloading at once; onChange
        // goes through here.
        sc.conduitHolder.addObserver(new NotifyTask(this, sc));
    }

    @Override
    public void onChange(Object connection) {
        scheduleNotify((ServerConnection) connection);
    }

    @Override
    public void onRefresh(Object connection) {
        notifyListeners((ServerConnection) connection);
    }
}
