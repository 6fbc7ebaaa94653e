/*
 * Finishes a remote load: once the panel's loader has a temp file, the panel adopts it as its
 * audio, stops observing the loader and draws the waveform. Until then, each run returns early.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class LoadCompleteListener extends ScheduledTask {

    final SongPanel owner;

    LoadCompleteListener(SongPanel aThis) {
        super();
        this.owner = aThis;

    }

    @Override
    public void execute() {

        if (owner.loader == null) {
            return;
        }
        if (owner.loader.tempFile == null) {
            return;
        }
        owner.audioFile = owner.loader.tempFile;
        owner.loader.removeObserver(owner.loadListener);
        owner.loadWaveform();
    }
}
