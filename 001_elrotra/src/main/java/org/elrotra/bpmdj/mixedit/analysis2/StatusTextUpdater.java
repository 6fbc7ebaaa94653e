/*
 * Scheduled task that drains the status bar's log subscriber and passes the result to setStatus,
 * which accepts null.
 */
package org.elrotra.bpmdj.mixedit.analysis2;

import org.elrotra.events.ScheduledTask;

class StatusTextUpdater extends ScheduledTask {
    final StatusBar owner;

    StatusTextUpdater(StatusBar in) {
        super();
        this.owner = in;
    }

    @Override
    public void execute() {
        owner.setStatus((String) owner.service.drain());

    }
}
