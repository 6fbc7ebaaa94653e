/*
 * Menu item whose icon reflects the subclass's isOn state. The icon is refreshed after each
 * perform call on action, so a toggle shows its new state immediately.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.scene.control.MenuItem;

import org.elrotra.bpmdj.mixedit.panels.MainWindow;

public abstract class IconMenuItem extends MenuItem {
	private final String iconName;

	public IconMenuItem(String text, String iconName) {
		super(text);
		this.iconName = iconName;
		updateIcon();
		this.setOnAction((e) -> {
			perform();
			updateIcon();
		});
	}

	public void updateIcon() {
		this.setGraphic(MainWindow.iconFor(iconName, isOn()));
	}

	protected abstract void perform();

	protected abstract boolean isOn();

}
