package org.elrotra.bpmdj.mixedit.application;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the JavaFX toolkit on its own thread and shows the splash while the database opens;
 * FxStatus.started is set once the toolkit runs. run() replaces the splash by the main window.
 */
public class FxBootstrap implements StageHost {
	private static Stage splash;

	public FxBootstrap() {
		Platform.startup(() -> {
			new SplashScreen().showSplash(this);
			FxStatus.started = true;
		});
	}

	@Override
	public void show(Stage stage, Scene scene) {
		splash = stage;
		stage.setScene(scene);
		stage.show();
	}

	public static void run(MainScreen screen) {
		Platform.runLater(() -> {
			screen.show();
			if (splash != null) {
				splash.close();
			}
		});
	}
}
