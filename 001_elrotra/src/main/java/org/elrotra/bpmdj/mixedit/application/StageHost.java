package org.elrotra.bpmdj.mixedit.application;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Shows a stage with its scene; handed to a SplashProvider.
 */
public interface StageHost {
	void show(Stage stage, Scene scene);
}
