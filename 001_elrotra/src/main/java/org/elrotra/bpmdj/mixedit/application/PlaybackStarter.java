/*
 * Rebuilds the playback chain whenever AppState's observers report a change in deck count, record
 * mode or mixer selection. The current settings are read first, then resources and cache are
 * cleared. Two decks with a main mixer give one PlayerStream per player. Two decks without one
 * give a single DualDeckStream feeding both sinks. One deck gives a fade player with a single
 * monitor stream. The chosen stream is handed to MixerController.process, and the mix and
 * second-deck controls are enabled to match.
 */
package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.audio.BlockSource;
import org.elrotra.bpmdj.mixedit.audio.PlaybackThread;
import org.elrotra.bpmdj.mixedit.audio.streams.DualDeckStream;
import org.elrotra.bpmdj.mixedit.audio.streams.PlayerStream;
import org.elrotra.events.ScheduledTask;

class PlaybackStarter extends ScheduledTask {
	final AppState appState;

	PlaybackStarter(AppState appState) {
		this.appState = appState;
	}

	@Override
	public void execute() {
		// do we have two mixing streams
		final boolean hasTwoInputs = MixerController.deckCount.value == 2;
		// is a track present on the main mixer
		final boolean hasSecondInput = MixerController.secondary.selectedMixer.mixer != null;
		final boolean recording = MixerController.recordMode.enabled;

		AppContext.releaseResources();
		AppContext.clearCache();
		
		BlockSource stream;
		if (hasTwoInputs) {
			if (hasSecondInput) {
				AppContext.createSource(recording);
				AppContext.createMixPlayer();
				// The second stream becomes the main player's source and feeds the main sink,
				// while the first goes to process through the monitor sink.
				PlayerStream first = new PlayerStream(AppContext.monitorPlayer, recording);
				first.setOutput(AppContext.monitorPlayer.timer);
				PlayerStream second = new PlayerStream(AppContext.mainPlayer, recording);
				second.setOutput(AppContext.mainPlayer.timer);
				PlaybackThread.setDebug(recording);
				AppContext.setMixRecording(recording);				
				second.connect(AppContext.mainSink);
				first.connect(AppContext.monitorSink);
				AppContext.mainPlayer.setSource(second);

				MixerController.secondDeckControls.enable();
				stream = first;
			} else {		
				// Without a main mixer, recording is forced on for the source, debug and mix
				// recording, whatever record mode is set to.
				AppContext.createSource(true);
				AppContext.createMixPlayer();
				DualDeckStream first = new DualDeckStream(AppContext.monitorPlayer);
				first.setOutput(AppContext.monitorPlayer.timer);
				PlaybackThread.setDebug(true);
				AppContext.setMixRecording(true);				
				first.connect(AppContext.mainSink, AppContext.monitorSink);
				stream = first;

				MixerController.secondDeckControls.disable();
			}
			MixerController.mixControls.enable();
		} else {
			AppContext.createSource(recording);
			AppContext.createFadePlayer();
			PlayerStream flow = new PlayerStream(AppContext.monitorPlayer, recording);
			flow.setOutput(AppContext.monitorPlayer.timer);
			// The cache is cleared a second time after the fade player and stream are set up.
			AppContext.clearCache();
			PlaybackThread.setDebug(recording);
			flow.connect(AppContext.monitorSink);
			stream = flow;

			MixerController.mixControls.disable();
			MixerController.secondDeckControls.disable();
		}
		MixerController.process.setStream(stream);
	}
}
