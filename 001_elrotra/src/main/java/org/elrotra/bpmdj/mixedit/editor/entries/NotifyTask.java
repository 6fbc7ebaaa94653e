/*
 * Waits as an observer on a connection's conduit holder. Once the holder has a value, the task
 * removes itself and has every cached entry group add its cluster entries for that connection to a
 * fresh editor context.
 */
package org.elrotra.bpmdj.mixedit.editor.entries;

import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockTiming;

class NotifyTask extends ScheduledTask {
    final ServerConnection subject;
    final ChangeDispatcher owner;

    NotifyTask(ChangeDispatcher owner, ServerConnection subject) {
        this.owner = owner;
        this.subject = subject;
    }

    /**
     * Returns before removeObserver when there is no value, so the task stays registered.
     */
    @Override
    public void execute() {
        // cancel if there is no connection
        if (subject.conduitHolder.getValue() == null)
            return;
        // do not run again
        subject.conduitHolder.removeObserver(this);
        // fill a new context
        EditorContext input = new EditorContext();
        // compute the entries
        LockTiming.acquireTimed();
        synchronized (EntryRegistry.groupCache) {
            for (Object o : EntryRegistry.groupCache) {
                EntryGroup eg = (EntryGroup) o;
                eg.addClusterEntries(input, subject);
            }
        }
        LockTiming.releaseTimed();
    }
}
