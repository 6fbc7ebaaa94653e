package org.elrotra.bpmdj.mixedit.application;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.elrotra.events.Scheduler;

/**
 * Starts the JavaFX toolkit on its own thread and shows the splash while the database opens;
 * FxStatus.started is set once the toolkit runs. run() drives the default scheduler from the
 * JavaFX thread and replaces the splash by the main window.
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
		// in the GUI the observers' tasks run on the JavaFX thread
		Scheduler.defaultScheduler.setDriver(new PlatformTask());
		Platform.runLater(() -> {
			screen.show();
			if (splash != null) {
				splash.close();
			}
		});
	}
}
