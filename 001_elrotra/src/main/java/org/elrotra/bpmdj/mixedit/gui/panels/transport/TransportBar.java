package org.elrotra.bpmdj.mixedit.gui.panels.transport;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.e.i.controls.MovingButtons;
import org.elrotra.bpmdj.mixedit.panels.CrossfadePanel;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

/**
 * The strip below the timeline for the selected segment: a clip gets the buttons of its panels
 * (effects, equalizer, tempo, replace, time-stretch, info, delete) and opens on the equalizer; a
 * crossfade opens the crossfade editor.
 */
public class TransportBar extends HBox {

	private final MainWindow window;
	private final MovingButtons buttons;
	/**
	 * Built by MainWindow.createControllers, after the window's timeline and before it is sized,
	 * so the editor's clip follows the timeline's size from the start.
	 */
	public CrossfadePanel crossfadePanel;
	private final Label title = new Label();

	public TransportBar(MainWindow window) {
		super(5);
		this.window = window;
		buttons = new MovingButtons(window);
		setAlignment(Pos.CENTER_LEFT);
		getChildren().addAll(buttons, title);
		clear();
	}

	public void show(Segment segment) {
		window.selectedSegment = segment;
		if (segment instanceof Clip) {
			buttons.setVisible(true);
			buttons.setSong((Clip) segment);
		} else {
			buttons.setVisible(false);
			crossfadePanel.show(segment);
		}
		update();
	}

	/** Shows the title of the selected segment. */
	public void update() {
		Segment segment = window.selectedSegment;
		title.setText(segment == null ? "" : segment.toString());
	}

	public void clear() {
		window.selectedSegment = null;
		buttons.song = null;
		buttons.setVisible(false);
		update();
	}
}
