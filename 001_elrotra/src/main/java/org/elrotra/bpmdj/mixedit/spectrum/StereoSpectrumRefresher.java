/*
 * Retitles the four spectrum columns and sets their widths from the current monitor flags. It
 * copies MixerController's monitor flag into the pane's monitoring field, which the updater reads
 * every frame to decide what to draw. PaletteProvider's flag chooses between the main and monitor
 * titles and the plain left and right ones.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.strings.S;

class StereoSpectrumRefresher extends ScheduledTask {
    final StereoSpectrumPane owner;

    StereoSpectrumRefresher(StereoSpectrumPane aThis) {
        owner = aThis;
    }

    @Override
        public void execute() {
            boolean prev = PaletteProvider.monitor.enabled;
            owner.monitoring = MixerController.monitor.enabled;
            // Palette monitoring on with mixer monitoring on shows four labelled columns at 25%
            // each. Palette monitoring on with mixer monitoring off shows the two main columns
            // titled main and monitor. Palette monitoring off shows left and right.
            if (prev == true) {
                if (owner.monitoring) {
                    owner.leftMain.view.setTitle(S.spectrum_main_left);
                    owner.rightMain.view.setTitle(S.spectrum_main_right);
                    owner.leftMonitor.view.setTitle(S.spectrum_monitor_left);
                    owner.rightMonitor.view.setTitle(S.spectrum_monitor_right);
                    owner.showMonitor();
                } else {
                    owner.leftMain.view.setTitle(S.spectrum_main);
                    owner.rightMain.view.setTitle(S.spectrum_monitor);
                    owner.leftMonitor.view.setTitle("");
                    owner.rightMonitor.view.setTitle("");
                    owner.showMain();
                }
            } else {
                // The monitor columns keep their old titles here, but showMain hides them at zero
                // width.
                owner.leftMain.view.setTitle(S.spectrum_left);
                owner.rightMain.view.setTitle(S.spectrum_right);
                owner.showMain();
            }
        }
}
