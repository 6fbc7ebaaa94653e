/*
 * Shows a formatted text label in an auto-hiding popup over the window of the given node.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Popup;

public class MessagePopup {
	private final Label label = new Label();
	protected Popup popup = new Popup();

	public MessagePopup(Node probe, String text, Object... args) {
		// A null probe leaves the popup unshown and the label without text or style.
		if (probe == null) return;
		if (text != null) {
			text = String.format(text, args);
			label.setText(text);
		}
		label.getStyleClass().add("moving-panel");
		popup.setAutoHide(true);
		popup.setHideOnEscape(true);
		popup.getContent().add(label);
		popup.show(probe.getScene().getWindow());
	}

	public void setText(String text) {
		label.setText(text);
	}
}
