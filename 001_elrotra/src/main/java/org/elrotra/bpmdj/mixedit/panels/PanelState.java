/*
 * Base for panels that share the window's single active slot: activating one deactivates the
 * current holder, and deactivating empties the slot and clears audio.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;

abstract /* package */ class PanelState {

	final MainWindow window;

	PanelState(MainWindow window) {
		this.window = window;
	}

	public void update() { }

	public void deactivate() {
		window.activePanel = null;
		AppContext.audio.clear();
	}

	public void activate() {
		// Also fires when this panel is already active, so it is deactivated and then reactivated.
		if (window.activePanel != null) {
			window.activePanel.deactivate();
		}
		window.activePanel = this;
	}

}
