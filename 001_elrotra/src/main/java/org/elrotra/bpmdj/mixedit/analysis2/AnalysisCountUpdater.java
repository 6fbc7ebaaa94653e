/*
 * Scheduled task that refreshes the owning status bar's analysis label each time it runs; the
 * status bar registers it as an observer of the active editor.
 */
package org.elrotra.bpmdj.mixedit.analysis2;

import org.elrotra.events.ScheduledTask;

class AnalysisCountUpdater extends ScheduledTask {
    final StatusBar owner;

    AnalysisCountUpdater(StatusBar in) {
        super();
        this.owner = in;
    }

    @Override
    public void execute() {
        owner.updateAnalysisLabel();
    }
}
