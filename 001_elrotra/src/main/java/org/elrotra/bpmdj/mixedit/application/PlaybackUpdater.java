package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.audio.PlaybackThread;
import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;
import org.elrotra.events.ScheduledTask;

/**
 * Refreshes what the players show and their normalizing, and puts the song picker's preview on
 * the monitor; it never rebuilds streams.
 */
class PlaybackUpdater extends ScheduledTask {
	final AppState appState;

	PlaybackUpdater(AppState appState) {
		this.appState = appState;
	}

	@Override
	public void execute() {
		PlaybackProcess process = MixerController.process;
		// While a mix exists, normalizing is on for both players. Otherwise it follows the palette
		// settings, and the monitor sink attaches to the fade thread if there is one, else to
		// fadeView.
		if (process.mix != null) {
			AppContext.monitorPlayer.show(process.mix);
			AppContext.monitorPlayer.normalizer.setEnabled(true);
			AppContext.mainPlayer.normalizer.setEnabled(true);
		} else {
			AppContext.monitorPlayer.show(process.source);
			AppContext.monitorPlayer.normalizer.setEnabled(PaletteProvider.monitorNormalize.enabled);
			AppContext.mainPlayer.normalizer.setEnabled(PaletteProvider.mainNormalize.enabled);			

			// show the fade
			AudioRenderer fade = process.fade;
			if (fade != null) {
				fade.connectBuffer(AppContext.monitorSink);
			} else {
				AppContext.fadeView.attach(AppContext.monitorSink);
			}
		}
		// while the song picker is open, the monitor plays the song it prelistens
		PlaybackThread preview = (PlaybackThread) PaletteProvider.preview.getValue();
		if (preview != null) {
			preview.attachBuffer(AppContext.monitorSink);
		}
	}
}
