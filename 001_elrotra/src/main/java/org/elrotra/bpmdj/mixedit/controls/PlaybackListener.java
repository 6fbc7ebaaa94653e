/*
 * Scheduled task that sets the button's pushed image from the player events' enabled flag; the
 * button's lock leaves the pushed property as it is.
 */
package org.elrotra.bpmdj.mixedit.controls;

import org.elrotra.bpmdj.mixedit.audio.BufferedPlayer;
import org.elrotra.events.ScheduledTask;

class PlaybackListener extends ScheduledTask {
    final BufferedPlayer track;
    final PlayButton owner;

    PlaybackListener(PlayButton in, BufferedPlayer track) {
        super();
        this.owner = in;
        this.track = track;
    }

    @Override
    public void execute() {
        owner.setPushed(track.events2.enabled);
    }
}
