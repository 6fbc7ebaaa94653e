/*
 * A row of image buttons that chooses which editing panel of the main window is shown for the
 * current clip. Each press listener first clears the pushed state of some other buttons. It then
 * opens a panel through showFx, showEq, showInfo or the window's tempo and quality panels, or it
 * calls the window's stopAll. The song field is the state they share: setSong sets it and opens
 * the equalizer, and delete and replace clear it after handing the clip to the window.
 */
package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.application.AppState;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;

public class MovingButtons extends HBox {

	private MainWindow panel;
	/**
	 * The clip that panels are opened for; delete and replace presses return early while it is
	 * null.
	 */
	public Clip song;
	private ImageButton fxButton = new ImageButton("fx")
			.setTooltip(S.tooltip_fx);
	private ImageButton eqButton = new ImageButton("eq")
			.setTooltip(S.tooltip_eq);
	private ImageButton bpmButton = new ImageButton("bpm")
			.setTooltip(S.tooltip_bpm);
	public ImageButton replaceButton = new ImageButton("replace")
			.setTooltip(S.tooltip_replace);
	public ImageButton deleteButton = new ImageButton("delete")
			.setTooltip(S.tooltip_delete_song);

	public ImageButton stretchButton = new ImageButton("stretch")
			.setTooltip(S.tooltip_timestretcher);

	public ImageButton infoButton = new ImageButton("info")
			.setTooltip(S.tooltip_song_info);

	public MovingButtons(MainWindow panel) {
		this.panel = panel;

		getStyleClass().add("moving-buttons");
		getChildren().addAll(eqButton, fxButton,  bpmButton, replaceButton,
				stretchButton, infoButton, deleteButton);

		fxButton.setPressListener(() -> {
			bpmButton.setPushed(false);
			deleteButton.setPushed(false);
			infoButton.setPushed(false);
			eqButton.setPushed(false);

			// When isDown reports true, stopAll is called instead of reopening the effects panel.
			if (fxButton.isDown()) {
				this.panel.stopAll();
			} else {
				showFx();
			}
		});

		eqButton.setPressListener(() -> {
			bpmButton.setPushed(false);
			deleteButton.setPushed(false);
			infoButton.setPushed(false);
			fxButton.setPushed(false);
			if (eqButton.isDown()) {
				this.panel.stopAll();
			} else {
				showEq();
			}
		});

		bpmButton.setPressListener(() -> {
			deleteButton.setPushed(false);
			eqButton.setPushed(false);
			infoButton.setPushed(false);
			// The bpm button swaps between tempo and effects. While it is down, a press falls back
			// to the effects panel with fx pushed. Otherwise bpm is pushed and the tempo panel
			// gets the clip and this row.
			if (bpmButton.isDown()) {
				fxButton.setPushed(true);
				bpmButton.setPushed(false);
				stretchButton.setPushed(false);
				this.panel.effectsPanel.show(song);
			} else {
				fxButton.setPushed(false);
				bpmButton.setPushed(true);
				stretchButton.setPushed(false);
				this.panel.tempoPanel.show(song, this);
			}
		});

		deleteButton.setPressListener(() -> {
			if (song == null)
				return;
			panel.deleteClip(song);
			// Clearing song makes further delete or replace presses return early until setSong
			// sets a clip again.
			song = null;
		});

		replaceButton.setPressListener(() -> {
			if (song == null)
				return;
			// The clip editor opens only when AppState.canStartSession allows it; otherwise song
			// is kept.
			if (AppState.canStartSession()) {
				this.panel.showClipEditor(song);
				song = null;
			}
		});

		stretchButton.setPressListener( () -> {

			// Pressing stretch while it is down deactivates the quality panel and returns to the
			// equalizer. Otherwise every other button is released and the quality panel is shown
			// for the clip.
			if (stretchButton.isDown()) {
				stretchButton.setPushed(false);
				panel.qualityPanel.deactivate();
				showEq();
			} else {
				fxButton.setPushed(false);
				eqButton.setPushed(false);
				infoButton.setPushed(false);
				deleteButton.setPushed(false);
				bpmButton.setPushed(false);
				stretchButton.setPushed(true);
				panel.qualityPanel.show(song, this);
			}
		});

		infoButton.setPressListener(() -> {
			bpmButton.setPushed(false);
			deleteButton.setPushed(false);
			fxButton.setPushed(false);
			eqButton.setPushed(false);
			if (infoButton.isDown()) {
				this.panel.stopAll();
			} else {
				showInfo();
			}
		});
	}

	/**
	 * Each new clip starts on the equalizer panel with the delete button released.
	 */
	public void setSong(Clip song) {
		this.song = song;
		deleteButton.setPushed(false);
		showEq();
	}

	public void showFx() {
		fxButton.setPushed(true);
		eqButton.setPushed(false);
		infoButton.setPushed(false);
		bpmButton.setPushed(false);
		stretchButton.setPushed(false);
		this.panel.effectsPanel.show(song);
	}

	public void showEq() {
		fxButton.setPushed(false);
		eqButton.setPushed(true);
		infoButton.setPushed(false);
		bpmButton.setPushed(false);
		stretchButton.setPushed(false);
		this.panel.equalizerPane.show(song);
	}

	public void showInfo() {
		fxButton.setPushed(false);
		eqButton.setPushed(false);
		bpmButton.setPushed(false);
		stretchButton.setPushed(false);
		infoButton.setPushed(true);
		this.panel.songInfoPanel.show(song);
	}

}
