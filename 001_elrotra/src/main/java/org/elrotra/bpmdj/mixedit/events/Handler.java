package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.BlockKey;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;

/**
 * Receives the events from playback and where things "can be" for the current
 * mix
 */
public abstract class Handler {

	public final MixIndex target;

	public int priority;

	public Handler(MixIndex index) {
		this.target = index;
	}

	public void setPriority(int key) {
		this.priority = key;
	}

	public abstract void handle(EditorContext context, FlaggedItem job);

	/**
	 * A variant of handle that also receives the metadata of the track. By
	 * default the metadata is ignored.
	 */
	protected void handleWith(EditorContext context, FlaggedItem job, Mp3Token meta) {
		// By default the metadata is dropped and handling falls back to handle; subclasses that
		// use metadata override this.
		handle(context, job);
	}

	/**
	 * Emitting goes through removeEntryFor on the target index, keyed by the current priority.
	 */
	protected void emit(BlockKey node) {
		this.target.removeEntryFor(priority, node);
	}

	public abstract Class type();

}
