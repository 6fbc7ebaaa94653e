package org.elrotra.bpmdj.mixedit.application;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.elrotra.bpmdj.mixedit.panels.MainWindow;

/**
 * The main window: a stage with the program's stylesheet holding the MainWindow. Built on the
 * JavaFX thread by FxBootstrap.run. Playback starts first, as the MainWindow listens to the mix
 * controller it creates. Hiding the window (MainWindow.quit) ends the program.
 */
public class MainScreen {

	void show() {
		AppState.instance.startPlayback();
		MainWindow window = new MainWindow();
		Scene scene = new Scene(window);
		scene.getStylesheets().add(MainScreen.class.getResource("/style.css").toExternalForm());
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.setOnHidden(e -> {
			AppState.instance.stopPlayback();
			Platform.exit();
			System.exit(0);
		});
		stage.show();
		window.initKeyHandlers();
		window.bindFullScreen();
	}
}
