package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.playback2.MixController;

/**
 * The most songs a mix may hold; reached once the mix being edited holds that many.
 */
public class SongLimit {
	/**
	 * No figure for the limit was found in the program; this one is set here and kept in force.
	 */
	static final int MAX_SONGS = 100;

	public final int max;

	public SongLimit(int max) {
		this.max = max;
	}

	public boolean isReached() {
		MixController mix = AppContext.mixController;
		return mix != null && mix.getSegmentCount() >= max;
	}
}
