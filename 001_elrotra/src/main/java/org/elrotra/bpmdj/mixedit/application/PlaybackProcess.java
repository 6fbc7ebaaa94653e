package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.audio.BlockSource;
import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;
import org.elrotra.events.Observable2;

/**
 * The playback as PlaybackStarter built it: the stream the monitor plays and the threads that feed
 * it (the mix of two decks, the single source, the fade), each rendering the mix being edited. A
 * change wakes its observers, which refresh what the players show (PlaybackUpdater).
 */
public class PlaybackProcess extends Observable2 {
	public AudioRenderer mix;
	public AudioRenderer source;
	public AudioRenderer fade;
	/** The streams render one linked (mono) channel per sink: record mode, or two decks on one output. */
	public boolean recording;
	public BlockSource stream;

	public void setStream(BlockSource stream) {
		this.stream = stream;
		notifyChanged();
	}
}
