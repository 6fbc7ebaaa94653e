package org.elrotra.bpmdj.mixedit.gui.editor;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * The panel of the cue being played from the cue button: how cues are set and removed, and a
 * button that deletes this cue.
 */
public class BoundaryEditor extends ContentView {

	private Boundary boundary;
	private final Button deleteButton = new Button(S.action_cue_del);

	public BoundaryEditor(MainWindow window) {
		super(window);
		deleteButton.setOnAction(e -> {
			if (boundary != null) {
				mainWindow.removeCue(boundary);
			}
		});
		setContentNode(new VBox(5, LabelFactory.createTitle(S.activity_label_cues),
				LabelFactory.createLabel(S.label_drag_cue_in_beatgraphs),
				LabelFactory.createLabel(S.label_ctrl_cue_to_delete), deleteButton));
	}

	public void setBoundary(Boundary boundary) {
		this.boundary = boundary;
	}

	public void clear() {
		boundary = null;
	}
}
