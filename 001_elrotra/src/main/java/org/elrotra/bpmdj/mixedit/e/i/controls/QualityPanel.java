/*
 * A panel of five radio buttons that chooses a clip's time-stretch quality, stored as a channel
 * number from 0 to 4. attach stores the clip and the button row, then syncSelection selects the
 * button that matches the clip's current channel, and refresh repeats that sync. Choosing a button
 * calls setQuality, which writes the channel inside a TrackAction. onDispose stops playback in the
 * main window and drops the button row.
 */
package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.strings.S;

public class QualityPanel extends ContentView {

	private MovingButtons state;
	ToggleGroup qualityGroup = new ToggleGroup();
	RadioButton defaultButton = new RadioButton(S.quality_default);
	RadioButton fastButton = new RadioButton(S.quality_fast);
	RadioButton farrowButton = new RadioButton(S.quality_farrow);
	RadioButton zathras1Button;
	RadioButton zathras2Button;
	Clip song;

	public QualityPanel(MainWindow panel) {
		super(panel);

		String zathras1Label = S.quality_zathras_1;
		String zathras2Label = S.quality_zathras_2;
		// When AppContext.zathrasAvailable is false, both Zathras labels get a suffix from
		// S.zathras_disabled; the buttons are still created and grouped.
		if (!AppContext.zathrasAvailable) {
			zathras1Label += " (" + S.zathras_disabled + ")";
			zathras2Label += " (" + S.zathras_disabled + ")";
		}
		zathras1Button = new RadioButton(zathras1Label);
		zathras2Button = new RadioButton(zathras2Label);

		defaultButton.setToggleGroup(qualityGroup);
		fastButton.setToggleGroup(qualityGroup);
		farrowButton.setToggleGroup(qualityGroup);
		zathras1Button.setToggleGroup(qualityGroup);
		zathras2Button.setToggleGroup(qualityGroup);

		// These numbers are the channel values that syncSelection maps back to the same buttons,
		// so the two lists must stay in step.
		defaultButton.setOnAction(e -> setQuality(0));
		fastButton.setOnAction(e -> setQuality(1));
		farrowButton.setOnAction(e -> setQuality(2));
		zathras1Button.setOnAction(e -> setQuality(3));
		zathras2Button.setOnAction(e -> setQuality(4));

		VBox vbox = new VBox(5);
		vbox.getChildren().addAll(LabelFactory.createLabel(S.activity_label_timestretcher), defaultButton, fastButton,
				farrowButton, zathras1Button, zathras2Button);
		setContentNode(vbox);
	}

	void setQuality(int quality) {
		if (this.song == null)
			return;

		// The message is built from the clip's source title. The action is created before
		// setChannel and ended after it, so the channel change falls between the two calls.
		String message = String.format(S.action_song_timestretcher, this.song.source.getTitle());
		TrackAction action = TrackAction.create(this.song, message);
		this.song.setChannel(quality);
		action.endRecording();
	}

	void syncSelection() {
		// Reads the channel through song.model, so attach must have set a clip first. Any channel
		// outside 0 to 4 selects the fast button.
		switch (this.song.model.getChannel()) {
		case 0:
			qualityGroup.selectToggle(this.defaultButton);
			break;
		case 1:
			qualityGroup.selectToggle(this.fastButton);
			break;
		case 2:
			qualityGroup.selectToggle(this.farrowButton);
			break;
		case 3:
			qualityGroup.selectToggle(this.zathras1Button);
			break;
		case 4:
			qualityGroup.selectToggle(this.zathras2Button);
			break;
		default:
			qualityGroup.selectToggle(this.fastButton);
		}

	}

	public void attach(Clip song, MovingButtons movingButtons) {
		this.song = song;
		this.state = movingButtons;
		syncSelection();
	}

	@Override
	public void refresh() {
		syncSelection();
	}

	@Override
	protected void onDispose() {
		mainWindow.stopAll();
		state = null;
	}

}
