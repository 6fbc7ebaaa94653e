/*
 * Base for panels bound to one segment: show activates the panel and makes the segment current,
 * update scrolls the deck to center it, and deactivate clears it.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.playback2.Segment;

public abstract class TrackSlot extends PanelState { 

	public TrackSlot(MainWindow window) { super(window);
	}

	public void show(Segment song) {
		super.activate();
		window.currentTrack = song;
		window.deck.onItem(song);
	}

	@Override
	public void deactivate() {
		if (window.currentTrack != null) {
			window.currentTrack = null;
		}
		super.deactivate();
	}

	@Override
	public void update() {
		// Needs the track set by show; update before show meets a null track.
		Segment pair = window.currentTrack;
		int rstart = (int) ((TimelinePane.MIN_OFFSET -window.deck.startTime) * window.deck.scale);
		// Example: startTime 10, scale 4 and offset 12 give start 8.
		int start = (int) ((pair.offset-window.deck.startTime) * window.deck.scale);
		int end = (int) ((pair.offset+pair.beats-window.deck.startTime) * window.deck.scale);
		window.activities.scrollCenter((start + end) * 0.5, rstart);
	}
}
