/*
 * Menu item that switches the stage holding the main window in or out of full screen, and reports
 * that state as its on flag.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

class FullScreenItem extends IconMenuItem {

	final MainWindow window;

	FullScreenItem(MainWindow window, String name, String icon) {
		super(name, icon);
		this.window = window;
	}

	@Override
	protected void perform() {
		// Reads the stage from the window's scene, so perform needs the window shown in a stage.
		boolean val = ((Stage) window.getScene().getWindow()).fullScreenProperty().get();
		((Stage) window.getScene().getWindow()).setFullScreen(!val);
	}

	@Override
	protected boolean isOn() {
		// IconMenuItem's constructor asks before the window field is set
		if (window == null)
			return false;
		// Before the window is shown, the scene or its stage can be null; each case reports off.
		Scene scene = window.getScene();
		if (scene == null)
			return false;
		Stage window = (Stage) scene.getWindow();
		if (window == null)
			return false;
		return window.fullScreenProperty().get();
	}

}
