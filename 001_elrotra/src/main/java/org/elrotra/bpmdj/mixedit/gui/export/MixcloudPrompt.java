package org.elrotra.bpmdj.mixedit.gui.export;

import java.util.function.Consumer;

import javafx.scene.control.TextInputDialog;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Asks for the title the mix is uploaded under, offering the mix's own title.
 */
public class MixcloudPrompt {

	/** Hands the title on when the dialog is confirmed with one; cancelling uploads nothing. */
	public static void ask(Consumer<String> onTitle) {
		TextInputDialog dialog = new TextInputDialog(AppContext.mixController.session.getName());
		dialog.setTitle(S.menu_mix_upload);
		dialog.setHeaderText(null);
		dialog.showAndWait().map(String::trim).filter(t -> !t.isEmpty()).ifPresent(onTitle);
	}
}
