/*
 * Retitles the two waveform views to Main and Monitor while PaletteProvider's monitor flag is on,
 * and to Left and Right otherwise.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;

class WaveformRefresher extends ScheduledTask {
    final WaveformPane owner;

    WaveformRefresher(WaveformPane aThis) {
        owner = aThis;
    }

    @Override
    public void execute() {
        if (PaletteProvider.monitor.enabled) {
            owner.leftView.setTitle("Main");
            owner.rightView.setTitle("Monitor");
        } else {
            owner.leftView.setTitle("Left");
            owner.rightView.setTitle("Right");
        }
    }
}
