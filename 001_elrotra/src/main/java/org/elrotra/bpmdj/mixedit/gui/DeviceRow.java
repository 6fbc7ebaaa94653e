/*
 * Holds the controls for one audio mixer row: name and description labels plus two check boxes,
 * all sharing one vendor/version tooltip. Toggling either box calls back into the owning dialog,
 * which keeps each column's selection exclusive across rows.
 */
package org.elrotra.bpmdj.mixedit.gui;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import javax.sound.sampled.Mixer;

class DeviceRow {

	CheckBox secondaryBox, primaryBox;

	Label nameLabel, descriptionLabel;

	Mixer.Info info;

	final SoundcardDialog dialog;

	DeviceRow(SoundcardDialog dialog, Mixer.Info info) {
		this.dialog = dialog;
		this.info = info;
		nameLabel = new Label(info.getName());
		descriptionLabel = new Label(info.getDescription());
		secondaryBox = new CheckBox();
		primaryBox = new CheckBox();
		Tooltip tooltip = new Tooltip("Vendor: " + info.getVendor() + "\n" + "Version: " + info.getVersion());
		secondaryBox.setTooltip(tooltip);
		primaryBox.setTooltip(tooltip);
		nameLabel.setTooltip(tooltip);
		descriptionLabel.setTooltip(tooltip);
		secondaryBox.setOnAction(event -> dialog.selectSecondary(this));
		primaryBox.setOnAction(event -> dialog.selectPrimary(this));
	}

}
