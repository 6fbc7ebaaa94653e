package org.elrotra.bpmdj.mixedit.application;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Messages to the user in GUI mode. Needs the JavaFX toolkit running (FxStatus.started).
 */
public class Alerts {

	public static void show(String message) {
		if (Platform.isFxApplicationThread()) {
			new Alert(AlertType.INFORMATION, message).showAndWait();
		} else {
			Platform.runLater(() -> new Alert(AlertType.INFORMATION, message).showAndWait());
		}
	}
}
