/*
 * Panel with name and IP fields for adding a remote host. Pressing the button builds a source from
 * the two fields, registers it with the connection manager's scheduler, starts connecting it at
 * once and closes the panel.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.conduit.ConnectionManager;
import org.elrotra.bpmdj.mixedit.conduit.Source;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.strings.S;

public class RemoteSettingsDialog extends ClosablePanel {
	private TextField nameField = new TextField();
	private TextField ipField = new TextField();

	public RemoteSettingsDialog(Node owner) {
		super(owner, S.activity_label_remote_settings);
		Label ipNameLabel = LabelFactory.createLabel(S.dialog_remote_name);
		Label ipIpLabel = LabelFactory.createLabel(S.dialog_remote_ip);

		HBox nameLine = new HBox(5.0D);
		nameLine.getChildren().addAll(
				new Node[] { ipNameLabel, this.nameField });
		nameLine.setAlignment(Pos.BASELINE_LEFT);

		HBox ipLine = new HBox(5.0D);
		ipLine.getChildren().addAll(new Node[] { ipIpLabel, this.ipField });
		ipLine.setAlignment(Pos.BASELINE_LEFT);

		Button saveButton = new Button(S.ok);

		// Lets keyboard focus reach both fields and the button.
		this.nameField.setFocusTraversable(true);
		this.ipField.setFocusTraversable(true);
		saveButton.setFocusTraversable(true);

		this.getChildren().addAll(
				new Node[] { nameLine, ipLine, saveButton });

		saveButton.setOnAction((event) -> {
			this.save();
		});
	}

	public void save() {
		String name = this.nameField.getText();
		String ip = this.ipField.getText();

		// The Source constructor takes the IP first and the name second, the reverse of the order
		// of the fields on screen.
		Source hostObj = new Source(ip, name);
		// Registration comes before connecting; the remotes dialog observes this scheduler, so its
		// list picks up the new host.
		ConnectionManager.INSTANCE.scheduler2.addSource(hostObj);
		hostObj.connect();
		this.close();
	}

}
