/*
 * Scheduled task that copies the toggle's enabled flag into the button's pushed property, leaving
 * its image unchanged.
 */
package org.elrotra.bpmdj.mixedit.controls;

import org.elrotra.events.ScheduledTask;

class PlayStateUpdater extends ScheduledTask {
    final PlayButton owner;

    PlayStateUpdater(PlayButton in) {
        super();
        this.owner = in;
    }

    @Override
    public void execute() {
        owner.setPushedProperty(owner.player.enabled);
    }
}
