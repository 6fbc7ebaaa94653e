package org.elrotra.bpmdj.mixedit.panels;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * The parent class of all panels of the main view
 */
public abstract class ContentView extends StackPane {

	private ImageView closeButton = IconLoader.view("desktop_cancel_search_off");
	protected final MainWindow mainWindow;

	/**
	 * @param window the main window
	 */
	public ContentView(MainWindow window) {
		this.mainWindow = window;
		getStyleClass().add("moving-panel");
		closeButton.setPickOnBounds(true);
		closeButton.setManaged(true);
		closeButton.setFitWidth(20);
		closeButton.setTranslateX(10);
		closeButton.setTranslateY(-10);
		closeButton.setFitHeight(20);
		// The negative Y and positive X shifts push the 20x20 button past the pane's top-right
		// corner so it straddles the border.
		StackPane.setAlignment(closeButton, Pos.TOP_RIGHT);
		Tooltip.install(closeButton, new Tooltip(S.tooltip_close_panel));
		this.getChildren().add(closeButton);
		closeButton.setOnMousePressed(evt -> {
			close();
		});
	}

	protected void setContentNode(Node node) {
		// setAll replaces any earlier content; the close button is re-added last so it stays on
		// top of the new node.
		this.getChildren().setAll(node, closeButton);
	}
	
	/**
	 * Generic close callback; closes the current activity of the main window.
	 */
	protected void close() {
		onDispose();
		mainWindow.closeActivity();
	}

	/**
	 * Called by the slot when the panel is shown.
	 */
	protected void activate() {
		onShow();
	}

	/**
	 * Called by the slot when the panel is taken away: it pauses and saves its edits.
	 */
	protected void deactivate() {
		onPause();
		save();
	}

	/**
	 * Re-reads the shown values after the mix changed (undo, redo).
	 */
	public void refresh() {

	}

	/**
	 * Writes the panel's edits back when it closes.
	 */
	protected void save() {

	}

	/**
	 * Returns true by default: an undo or redo elsewhere in the mix closes the panel.
	 */
	public boolean closesOnChange() {
		return true;
	}

	protected void onShow() {

	}

	protected void onPause() {

	}

	/**
	 * Returns true by default, so a panel may close unless a subclass objects.
	 */
	public boolean canClose() {
		return true;
	}

	/**
	 * When the panel is closed with its close button
	 */
	protected void onDispose() {

	}

}
