package org.elrotra.bpmdj.mixedit.ui.panels.context;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.transform.AbstractTransform;
import org.elrotra.bpmdj.mixedit.transform.BrickTransform;
import org.elrotra.bpmdj.mixedit.transform.HiTransform;
import org.elrotra.bpmdj.mixedit.transform.LoTransform;
import org.elrotra.bpmdj.mixedit.transform.PanLeftToRightTransform;
import org.elrotra.bpmdj.mixedit.transform.PanRightToLeftTransform;
import org.elrotra.bpmdj.mixedit.transform.PartialsTemplateTransform;
import org.elrotra.bpmdj.mixedit.transform.VolumeTransform;

/**
 * The crossfade editor's panel: one button per crossfade transform; a pressed button applies its
 * transform to the selected crossfade, and the button matching the crossfade's state is shown down.
 */
public class TransformContext extends ContentView {

	public Crossfade selection;
	private final AbstractTransform[] transforms = { new VolumeTransform(), new BrickTransform(),
			new LoTransform(), new HiTransform(), new PanLeftToRightTransform(),
			new PanRightToLeftTransform(), new PartialsTemplateTransform() };

	public TransformContext(MainWindow window) {
		super(window);
		for (AbstractTransform t : transforms) {
			t.attach(this);
		}
		setContentNode(new VBox(5, LabelFactory.createTitle(S.action_xf_manual), new HBox(5, transforms)));
	}

	public void attach(Crossfade crossfade) {
		selection = crossfade;
		refresh();
	}

	@Override
	public void refresh() {
		if (selection == null) {
			return;
		}
		for (AbstractTransform t : transforms) {
			t.applyTo(selection);
		}
	}

	public void reset() {
		selection = null;
	}
}
