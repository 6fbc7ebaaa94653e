package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditor;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditorElement;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class MixEditorRegistry extends PageStore {

	public static BeatComparator beatOrder;
	public static PositionComparator positionOrder;
	public static MixEditorElement activeEditor;

	/**
	 * Publishes this store as the static controller of MixEditNode. The constructor completes
	 * only if this object is a MixEditor, otherwise the cast throws.
	 */
	public MixEditorRegistry (CacheStore controller) {
		super(controller,MixEditNode::new);
		MixEditNode.editor = (MixEditor) this;
	}

	@Override
	public void onLoaded() {
		beatOrder = (BeatComparator) this.<BeatComparator>createEntry(BeatComparator::new,this,100);
		positionOrder = (PositionComparator) this.<PositionComparator>createEntry(PositionComparator::new,this,102);
		activeEditor = new MixEditorElement(this,202,countOf(202));
		this.addIndex(activeEditor);
	}

}
