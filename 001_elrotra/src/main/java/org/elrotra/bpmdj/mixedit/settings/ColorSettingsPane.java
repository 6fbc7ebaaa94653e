/*
 * Builds a closable settings panel with two controls that write straight into the shared palette
 * and the renderer: a slider whose changes go to a GammaListener, and a combo box listing every
 * theme in Column.ALL. Both controls start from the current palette values, so opening the panel
 * shows the present state instead of defaults.
 */
package org.elrotra.bpmdj.mixedit.settings;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.bpmdj.mixedit.render.Theme;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;

public class ColorSettingsPane extends ClosablePanel {
	public ColorSettingsPane(MainWindow m) {
		super(m, S.activity_label_colors);
		
		Label gammaLabel = LabelFactory.createLabel(S.dialog_gamma_correction);
		RangeSlider rangeSlider = new RangeSlider(false);
		// The slider spans 0 to 1 and is seeded from palette.strength, which GammaListener later
		// overwrites with the slider value as a float.
		rangeSlider.setRange(0, 1);
		rangeSlider.setValue(PaletteProvider.palette.strength);
		rangeSlider.setListener(new GammaListener(this));

		Label themeLabel = LabelFactory.createLabel(S.dialog_theme);
		ComboBox<Theme> themeChoiceBox = new ComboBox<Theme>();
		for (Theme th : Column.ALL) {
			themeChoiceBox.getItems().add(th);
		}
		themeChoiceBox.setValue(PaletteProvider.palette.theme);
		// The selected theme is found in Column.ALL by reference, because the palette and the
		// renderer take an index rather than the object. If no entry matches, nothing changes.
		themeChoiceBox.valueProperty().addListener((p,o,n) -> {
			for (int i = 0, count = Column.ALL.length; i < count; i++) {
				if (Column.ALL[i] == n) {
					PaletteProvider.palette.setThemeIndex(i);
					AppContext.renderer.setTheme(i);
					return;
				}
			}
		});
		// Each caption label is added just before its control, so the child order pairs them.
		this.getChildren().addAll(gammaLabel, rangeSlider,themeLabel,themeChoiceBox);
	}
}
