/*
 * Shows a boundary editor in the center slot while this panel holds the window's active slot, and
 * keeps the cue button pressed only for that time.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.gui.editor.BoundaryEditor;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;

public class BoundarySlot extends PanelState {

	private final BoundaryEditor editor;

	public BoundarySlot(MainWindow window) { super(window);
		editor = new BoundaryEditor(window);
	}

	public void show(Boundary b) {
		// Runs first, so any panel that is already active is deactivated before this one takes
		// over the window.
		super.activate();
		editor.setBoundary(b);
		window.deck.requestLayouts();
		window.cueButton.setPushed(true);
		window.showContent(editor, SlotPane.CENTER, false);
	}

	@Override
	public void update() { }

	@Override
	public void deactivate() {
		editor.clear();
		window.cueButton.setPushed(false);
		window.closeActivity();
		super.deactivate();
	}
	
}
