/*
 * Asks whether to forget or delete a mix: Forget calls unregisterSession, Delete clears the mix's
 * file, and Cancel only closes. A null mix closes the panel at once. A mix whose getChannel is
 * below 1 is cleared and closed without waiting for the user, after the buttons are built.
 */
package org.elrotra.bpmdj.mixedit.mixlist;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * A dialog to delete a mix
 */
public class MixDeleteDialog extends ClosablePanel {

	public MixDeleteDialog(Node owner, final Song mix) {
		super(owner, S.dialog_mix_delete_title);
		if (mix == null) {
			close();
			return;
		}

		// The format string receives the mix and its file as its two arguments.
		String text = String.format(S.dialog_mix_delete_text,
			mix, mix.getFile());

		Label mlabel = new Label(text);

		HBox bbox = new HBox(5);
		Button buttonCancel = new Button(S.cancel);
		Button buttonForget = new Button(S.mix_forget);
		Button buttonDelete = new Button(S.mix_delete);

		bbox.getChildren().addAll(
				buttonForget, buttonDelete, buttonCancel);

		getChildren().addAll(mlabel, bbox);


		buttonCancel.setOnAction(event -> close());
		buttonForget.setOnAction(event -> {
            mix.unregisterSession();
            close();
        });
		buttonDelete.setOnAction(event -> {
            mix.clearFile();
            close();
        });

		/**
		 * If the mix itself has no songs, we auto-delete it.
		 */
		if (mix.getChannel() < 1) {
			mix.clearFile();
			close();
		}
	}
}
