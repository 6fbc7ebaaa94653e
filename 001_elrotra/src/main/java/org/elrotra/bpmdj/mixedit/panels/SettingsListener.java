/*
 * Copies the grayscale palette switch into the overview's invert flag and requests a layout, so
 * that createView applies or removes desaturation when the tiles are drawn again.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.events.ScheduledTask;

class SettingsListener extends ScheduledTask {
    final Overview overview;

    SettingsListener(Overview overview) {
        this.overview = overview;
    }

    @Override
    public void execute() {
        overview.invert = PaletteProvider.grayscale.enabled;
        overview.requestLayout();
    }
}
