/*
 * A scheduled task that a clip's entry group observes. When the group changes, it picks the clip's
 * best entry again and bumps the layout and render versions of the clip and its neighbouring
 * crossfades, so they are laid out and drawn again.
 */
package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;
import org.elrotra.events.ScheduledTask;

/**
 * Listens to changes in the entry group
 * 
 */
class ClipListener extends ScheduledTask {
	final Clip owner;
    ClipListener(final Clip owner) {
		super();
		this.owner = owner;
	}
    @Override
	public void execute() {
    	// select the best entry and notify
		owner.current = owner.source.selectBest(owner.model.notifyDirty());
		if (owner.current != null && owner.current.fileExists) {
			owner.model.writeTo(owner.current.getResolvedSong());
		}
		owner.layoutVersion++;
		owner.renderVersion++;
		if (owner.previous != null) {
			owner.previous.renderVersion++;
			owner.previous.layoutVersion++;
		}
		if (owner.next != null) {
			owner.next.renderVersion++;
			owner.next.layoutVersion++;
		}
		if (owner.current instanceof RemoteEntryInfo) {
			RemoteEntryInfo ri = (RemoteEntryInfo)owner.current;
			ri.isMetadataReady();
		}
		owner.setOutput(owner.current);
		owner.buffer.update(owner.current);
		// Only the last clip takes its length from its song (computeLayout reads current.tempo
		// when next is null), so only then is the whole mix rebuilt.
		if (owner.next == null) {
		    owner.owner.rebuild();
		} else {
		    // invalidate the next
		    owner.owner.view.requestRepaint(true);
		}
	}
}
