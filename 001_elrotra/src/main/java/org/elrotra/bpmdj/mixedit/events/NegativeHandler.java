/*
 * Turns each flagged item into a WeightedEntry built from its negated bpm, position and beat, and
 * emits it.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;

/**
 * Handles a flagged item and places it in the index
 */
public final class NegativeHandler extends Handler {

	NegativeHandler(MixIndex index) {
		super(index);
	}

	@Override
	public void handle(EditorContext context, FlaggedItem item) {
		// The bpm is negated, so an item at 128 bpm gives -128.
		WeightedEntry node = new WeightedEntry(-item.getBpm(), item.getPosition(), item.getBeat());
		emit(node);
	}

	@Override
	public Class type() {
		return WeightedEntry.class;
	}

}
