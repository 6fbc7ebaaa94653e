package org.elrotra.bpmdj.mixedit.playback2;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.render.Event;
import org.elrotra.bpmdj.mixedit.render.RenderListener;

/**
 * The view side of the mix controller: the range of units on screen and the render listeners
 * (the overview) a repaint request goes to.
 */
public class View {
	MixController controller;
	public int rangeStart, rangeEnd;
	private final ArrayList<RenderListener> listeners = new ArrayList<>();

	void addListener(RenderListener listener) {
		listeners.add(listener);
	}

	public void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * Asks every render listener to repaint; changed tells that the segments themselves changed
	 * rather than only the playback.
	 */
	public void requestRepaint(boolean changed) {
		for (RenderListener l : listeners)
			l.onRepaintRequest();
	}

	/**
	 * An event of the mix is shown by painting the view again
	 */
	public void showEvent(Event event) {
		requestRepaint(false);
	}

	/**
	 * A segment leaves the view: its rendered buffers are released
	 */
	public void removeSegment(Segment segment) {
		segment.releaseAll();
		requestRepaint(true);
	}
}
