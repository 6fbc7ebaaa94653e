/*
 * Closable panel listing every available Java Sound mixer as a grid row with a monitor box, a main
 * box and a name/description box. The monitor column sets the primary controller's output setting,
 * and the main column sets the secondary one. Boxes start checked where the mixer's description
 * string equals the stored setting. While the popup is shown, a SelectionListener observes both
 * controllers' status messages and copies them into the status labels. Hiding the popup removes
 * both observers.
 */
package org.elrotra.bpmdj.mixedit.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.sound.sampled.Mixer;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.StringSetting;

public class SoundcardDialog extends ClosablePanel {

	private final ScheduledTask listener = new SelectionListener(this);

	/**
	 * DeviceRows in mixer order. Both select methods walk this list to keep at most one box
	 * checked per column.
	 */
	private final ArrayList rows = new ArrayList();

	final Label mainStatus = new Label(), monitorStatus = new Label();

	/**
	 * Checking a main box unchecks it in every other row and stores that mixer's description.
	 * Unchecking it stores null, so the main output can be left unset.
	 */
	final void selectSecondary(DeviceRow parent) {
		if (parent.secondaryBox.isSelected()) {
			Iterator it = rows.iterator();
			while (it.hasNext()) {
				DeviceRow other = (DeviceRow) it.next();
				other.secondaryBox.setSelected(parent == other);
			}
			MixerController.secondary.outputState.setValue(JavaSoundPlayer.describeMixer(parent.info));
		} else {
			MixerController.secondary.outputState.setValue((String) null);
		}
	}

	/**
	 * The primary choice cannot be cleared. Even if the user unticks the box, the loop reticks the
	 * clicked row (parent == other) and stores its mixer again.
	 */
	final void selectPrimary(DeviceRow parent) {
		Iterator it = rows.iterator();
		while (it.hasNext()) {
			DeviceRow other = (DeviceRow) it.next();
			other.primaryBox.setSelected(parent == other);
		}
		MixerController.primary.outputState.setValue(JavaSoundPlayer.describeMixer(parent.info));
	}

	final void showValue(StringSetting setting, Label label) {
		// A null status is shown as "no problems reported".
		String text = setting.value;
		if (text == null) {
			text = "no problems reported";
		}
		label.setText(text);
	}

	public SoundcardDialog(MainWindow window) {
		super(window, S.dialog_soundcards_title);
		final ObservableList<Node> children = getChildren();

		// Rows are built first so the grid loop below can lay them out.
		ArrayList<Mixer.Info> mixers = JavaSoundPlayer.availableMixers();
		for (Mixer.Info info : mixers) {
			rows.add(new DeviceRow(SoundcardDialog.this, info));
		}
		String primaryValue = MixerController.primary.outputState.value;
		String secondaryValue = MixerController.secondary.outputState.value;

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		// Row 1 holds the column headings. Device rows start at row 2 in columns 1 to 3, and
		// nothing is placed in column 0.
		grid.add(LabelFactory.createLabel(S.monitor), 1, 1);
		grid.add(LabelFactory.createLabel(S.main), 2, 1);
		grid.add(LabelFactory.createLabel(S.description), 3, 1);
		int row = 2;

		Iterator it = rows.iterator();
		while (it.hasNext()) {
			DeviceRow deviceRow = (DeviceRow) it.next();
			VBox box = new VBox(5);
			box.getChildren().addAll(deviceRow.nameLabel);
			box.getChildren().addAll(deviceRow.descriptionLabel);
			grid.add(deviceRow.primaryBox, 1, row);
			grid.add(deviceRow.secondaryBox, 2, row);
			grid.add(box, 3, row);
			row++;
			GridPane.setValignment(box, VPos.TOP);
			GridPane.setValignment(deviceRow.primaryBox, VPos.TOP);
			GridPane.setValignment(deviceRow.secondaryBox, VPos.TOP);
			// Objects.equals also accepts a null stored setting without throwing.
			deviceRow.primaryBox.setSelected(Objects.equals(JavaSoundPlayer.describeMixer(deviceRow.info), primaryValue));
			deviceRow.secondaryBox.setSelected(Objects.equals(JavaSoundPlayer.describeMixer(deviceRow.info), secondaryValue));
		}

		children.add(grid);
		mainStatus.setWrapText(true);
		monitorStatus.setWrapText(true);
		children.add(LabelFactory.createLabel(S.monitor_status));
		children.add(monitorStatus);
		children.add(LabelFactory.createLabel(S.main_status));
		children.add(mainStatus);

		// The same listener observes both settings, so any change refreshes both labels. Removing
		// the observers on hide stops updates to a closed dialog.
		MixerController.secondary.statusMessage.addObserver(listener);
		MixerController.primary.statusMessage.addObserver(listener);
		popup.setOnHidden(event -> {
			MixerController.secondary.statusMessage.removeObserver(listener);
			MixerController.primary.statusMessage.removeObserver(listener);
		});

	}

}
