/*
 * Refreshes its SongPanel's labels, icons and waveform state by calling onUpdate each time the
 * task runs.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class PlaybackListener extends ScheduledTask {
    final SongPanel owner;

    PlaybackListener(SongPanel aThis) {
        super();
        this.owner = aThis;
    }

    @Override
    public void execute() {
        owner.onUpdate();
    }
}
