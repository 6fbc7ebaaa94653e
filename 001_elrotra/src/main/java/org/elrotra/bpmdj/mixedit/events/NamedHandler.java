/*
 * Turns a flagged playback item into a KeyedNode and hands it to the index through emit, with this
 * handler's priority. handle resolves the item's track and analyzes it, then handleWith takes the
 * node's category and subtitle from the metadata, position and track index as its other keys.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Handles a flagged item and places it in the index
 */
public final class NamedHandler extends Handler {

	public NamedHandler(MixIndex index) {
		super(index);
	}

	@Override
	public void handle(EditorContext context, FlaggedItem node) {
		Track cur = context.nodeResolver.findMp3Of(node.getElement());
		Mp3Token meta = context.analysisRunner.analyze(cur);
		this.handleWith(context, node, meta);
	}

	@Override
	public void handleWith(EditorContext context, FlaggedItem node, Mp3Token meta) {
		Track track = node.getElement();
		// A null token, or one without a path, falls back to the track's directory as category and
		// a null subtitle.
		if (meta == null || meta.getPath() == null) {
			KeyedNode filed = new KeyedNode(track.getDirectory(), null, node.getPosition(), track.index);
			this.emit(filed);
		} else {
			KeyedNode filed = new KeyedNode(meta.getPath(), meta.getLabel(), node.getPosition(), track.index);
			this.emit(filed);
		}
	}

	@Override
	public Class type() {
		return KeyedNode.class;
	}

}
