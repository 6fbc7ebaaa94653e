/*
 * Redraws its SongPanel's waveform whenever this task runs, but only if that panel has already
 * opened an audio file once.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

/**
 * Laden the image
 */
class ImageRefreshListener extends ScheduledTask {

    final SongPanel owner;

    ImageRefreshListener(SongPanel aThis) {
        super();
        this.owner = aThis;
    }

    @Override
    public void execute() {
        if (owner.imageLoaded) {
            ((SongPanel)owner).loadWaveform();
        }
    }
}
