/*
 * Repeating task with an interval of 5000 that rewrites the status bar's database label with the
 * registry's current song count.
 */
package org.elrotra.bpmdj.mixedit.analysis2;

import org.elrotra.events.ScheduledTask;

class RefreshTask extends ScheduledTask {
    final StatusBar owner;

    RefreshTask(StatusBar in) {
        super();
        this.owner = in;
        { interval = 5000; repeating = true; }
    }

    @Override
    public void execute() {
        owner.updateDatabaseLabel();
    }
}
