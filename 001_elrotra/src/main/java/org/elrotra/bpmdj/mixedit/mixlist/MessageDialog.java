/*
 * Shows a text message in a closable panel titled with the open-dialog string. The label wraps at
 * a preferred width of 400, and its single OK button closes the panel.
 */
package org.elrotra.bpmdj.mixedit.mixlist;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * This dialog
 * displays a message
 */
public class MessageDialog extends ClosablePanel {

	public MessageDialog(Node owner, String message) {
		super(owner, S.dialog_open_title);
		Label mlabel = new Label(message);
		mlabel.setWrapText(true);
		mlabel.setPrefWidth(400);

		HBox bbox = new HBox(5);
		Button buttonOk = new Button(S.ok);
		bbox.getChildren().add(buttonOk);

		getChildren().addAll(mlabel, bbox);

		buttonOk.setOnAction(event -> close());
	}
}
