/*
 * Content view that edits two text properties of the current session song: the text area is filled
 * from getArtist and the tags field from getAlbum, and save writes both back together through
 * setInfo. Both inputs are disabled when MixLibrary.scheduleFlush() reports true at construction.
 */
package org.elrotra.bpmdj.mixedit.songinfo;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Edits the description and the tags of the current mix
 */
public final class SongInfoEditor extends ContentView {
	private final TextArea descriptionArea = new TextArea();
	private final TextField tagsField = new TextField();

	public SongInfoEditor(MainWindow window) {
		super(window);
		
		Label descriptionLabel = LabelFactory.createLabel(S.label_mix_description);
		VBox pane = new VBox(5);


		
		Label tagsLabel = LabelFactory.createBoldLabel(S.label_mix_tags);
		HBox tagsBox = new HBox(5);
		HBox.setHgrow(tagsField, Priority.ALWAYS);
		tagsBox.getChildren().addAll(tagsLabel, tagsField);
		tagsBox.setAlignment(Pos.BASELINE_LEFT);
		
		descriptionArea.setWrapText(true);

		// Evaluated once when the view is built; later changes to that state neither re-enable nor
		// disable the inputs.
		final boolean ro = MixLibrary.scheduleFlush();
		descriptionArea.setDisable(ro);
		tagsField.setDisable(ro);
		
		pane.getChildren().addAll(descriptionLabel, descriptionArea, tagsBox);
		VBox.setVgrow(descriptionArea, Priority.ALWAYS);
		setContentNode(pane);
		Song mix = AppContext.mixController.session;
		if (mix == null) {
			descriptionArea.setText("");
			tagsField.setText("");
		} else {
			descriptionArea.setText(mix.getArtist());
			tagsField.setText(mix.getAlbum());
		}
	}

	@Override
	protected void save() {
		Song mix = AppContext.mixController.session;
		
		String origDesc = mix.getArtist();
		String origTags = mix.getAlbum();
		String newDesc = descriptionArea.getText();
		String newTags = tagsField.getText();
		
		// Nothing is written or reloaded unless at least one value differs; releaseSharedLock and
		// startTiming bracket the write and the library reload.
		if (isChanged(origDesc, newDesc) || isChanged(origTags, newTags)) {
			LockHelper.releaseSharedLock();
			mix.setInfo(newDesc, newTags);
			MixLibrary.reloadAll();
			LockHelper.startTiming();
		}
	}
	
	/**
	 * Null-aware comparison: two nulls are equal, null against an empty string counts as changed,
	 * and two non-null values compare with equals.
	 */
	private boolean isChanged(String orig, String newVal) {
		if (orig == null) return newVal != null;
		if (newVal == null) return true;
		return !(orig.equals(newVal));
	}
}
