/*
 * Builds a styled panel with a title row that ends in a close icon, and shows it inside an
 * auto-hiding popup over the window of a given node. Subclasses add content below the title row
 * and can override close, which hides the window that holds this panel.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.strings.S;

public class ClosablePanel extends VBox {
	protected Popup popup = new Popup();

	protected ClosablePanel(Node probe, String title) {
		this(title);
		popup.setAutoHide(true);
		popup.setHideOnEscape(true);
		popup.getContent().add(this);
		// The probe must already be in a scene attached to a window, because the popup is shown
		// over that window.
		popup.show(probe.getScene().getWindow());
	}

	private ClosablePanel(String title) {
		super(5.0);
		getStyleClass().add("moving-panel");
		Label label = LabelFactory.createLabel(title);
		Region blocker = new Region();
		// The growing empty region pushes the close icon to the right edge of the title row.
		HBox.setHgrow(blocker, Priority.ALWAYS);
		ImageView closeIcon = IconLoader.view("desktop_cancel_search_off");
		// Clicks on transparent pixels of the icon still count as hits.
		closeIcon.setPickOnBounds(true);
		closeIcon.setFitWidth(20);
		closeIcon.setFitHeight(20);
		Tooltip.install(closeIcon, new Tooltip(S.tooltip_close_panel));
		closeIcon.setOnMousePressed((e) -> {
			close();
		});

		HBox titleBox = new HBox(label, blocker, closeIcon);
		getChildren().add(titleBox);
	}

	protected void close() {
		this.getScene().getWindow().hide();
	}

}
