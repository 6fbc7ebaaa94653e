/*
 * Pushes the current adjust-colors palette setting into its track pane and asks that pane to lay
 * itself out again, so the new colors show.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;

class BeatGraphRefresher extends ScheduledTask {
	final TrackPane graph;

	BeatGraphRefresher(TrackPane graph) {
		this.graph = graph;
	}

	@Override
	public void execute() {
		this.graph.useAdjustColors = PaletteProvider.adjustColors.enabled;
		this.graph.requestLayout();
	}
}
