package org.elrotra.bpmdj.mixedit.application;

import javafx.stage.Stage;

import org.elrotra.bpmdj.mixedit.panels.MainWindow;

/**
 * The title of the main window's stage.
 */
public class TitleBar {

	/**
	 * Sets the title once the main window is on a stage; before that (the first session is shown
	 * while the window is built) nothing happens.
	 */
	public static void setTitle(String title) {
		MainWindow window = MainWindow.instance;
		if (window != null && window.getScene() != null && window.getScene().getWindow() instanceof Stage) {
			((Stage) window.getScene().getWindow()).setTitle(title);
		}
	}
}
