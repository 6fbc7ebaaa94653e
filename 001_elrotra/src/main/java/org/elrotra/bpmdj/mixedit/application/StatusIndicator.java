package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.events.Toggle2;

/**
 * Observable flag that is on while a background upgrade of the database (the similarity vectors)
 * has unsaved work.
 */
public class StatusIndicator extends Toggle2 {
	public static final StatusIndicator instance = new StatusIndicator();

	public void setBusy(boolean busy) {
		setEnabled(busy);
	}
}
