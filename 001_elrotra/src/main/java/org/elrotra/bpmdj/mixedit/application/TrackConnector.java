package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.audio.BufferedPlayer;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Toggle2;

/**
 * Runs a player while its transport toggle is on. Given the process, the player also plays the
 * stream PlaybackStarter built last, taken again whenever the process changes.
 */
final class TrackConnector extends ScheduledTask {
	final Toggle2 toggle;
	final BufferedPlayer player;
	final PlaybackProcess process;

	TrackConnector(Toggle2 toggle, BufferedPlayer player, PlaybackProcess process) {
		this.toggle = toggle;
		this.player = player;
		this.process = process;
	}

	@Override
	public void execute() {
		if (process != null) {
			player.setSource(process.stream);
		}
		player.events2.setEnabled(toggle.enabled);
	}
}
