/*
 * Scheduled task registered on the playback scanner that refreshes the status bar's analysis
 * label, which also reports scan progress.
 */
package org.elrotra.bpmdj.mixedit.analysis2;

import org.elrotra.events.ScheduledTask;

class SongsCountUpdater extends ScheduledTask {
    final StatusBar owner;

    SongsCountUpdater(StatusBar in) {
        super();
        this.owner = in;
    }

    @Override
    public void execute() {
        owner.updateAnalysisLabel();
    }
}
