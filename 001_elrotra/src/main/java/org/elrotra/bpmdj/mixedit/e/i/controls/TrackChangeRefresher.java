/*
 * Re-runs the owning song info panel's refresh when executed; the panel registers it as a palette
 * observer while shown and removes it on pause.
 */
package org.elrotra.bpmdj.mixedit.e.i.controls;

import org.elrotra.events.ScheduledTask;

class TrackChangeRefresher extends ScheduledTask {
    final SongInfoPanel owner;

    TrackChangeRefresher(SongInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        // Does nothing visible until a track is set, since refresh returns early on a null track.
        owner.refresh();
    }
}
