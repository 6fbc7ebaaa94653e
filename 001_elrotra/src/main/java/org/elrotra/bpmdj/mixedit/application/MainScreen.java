package org.elrotra.bpmdj.mixedit.application;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.elrotra.bpmdj.mixedit.panels.MainWindow;

/**
 * The main window: a stage with the program's stylesheet holding the MainWindow. Built on the
 * JavaFX thread by FxBootstrap.run. Playback starts first, as the MainWindow listens to the mix
 * controller it creates. Hiding the window (MainWindow.quit) ends the program.
 */
public class MainScreen {

	void show() {
		// the panels draw with the palette's colours, which exist once a theme is set; the clips of
		// the session playback loads take their colour seeds from it
		PaletteProvider.palette.setThemeIndex(0);
		AppState.instance.startPlayback();
		// the chosen outputs are kept in the database and opened by the players
		MixerController.applyMixers();
		MainWindow window = new MainWindow();
		// the centre's panes are laid out by hand and ask for no height, so the window takes the
		// screen's size
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		Scene scene = new Scene(window, bounds.getWidth(), bounds.getHeight());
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
