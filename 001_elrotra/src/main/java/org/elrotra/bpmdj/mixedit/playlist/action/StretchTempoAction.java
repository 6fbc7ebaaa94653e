/*
 * Stretches a chain of clips to a new tempo, starting at one clip and walking right. The first
 * pass divides each length by factor and moves the next crossfade. The second pass adjusts the
 * right crossfade track of each visited clip. A batch then refreshes the changed clips and marks
 * them and their crossfades dirty.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.lock.LockHelper;

/**
 * An action representing the stretching of the tempo of multiple songs
 * 
 */
public class StretchTempoAction extends EqSnapshotAction {

	private StretchTempoAction(Clip clip, double factor, String title) {
		super(title);
		this.clip = clip;
		this.factor = factor;
	}

	private final Clip clip;
	private final double factor;

	@Override
	public void execute() {
		LockHelper.releaseSharedLock();
		ArrayList<Clip> changed = new ArrayList<Clip>();
		Clip clip = this.clip;
		while (clip != null) {
			// For example, a length of 1000 with factor 1.25 gives 800; a result outside minIndex
			// to maxIndex stops the walk before this clip changes, though the crossfade before it
			// has already moved.
			int nl = (int) ((double) clip.getLength() / factor);
			if (nl < AppContext.minIndex || nl > AppContext.maxIndex) {
				break;
			}
			clip.setLength(nl);
			changed.add(clip);
			Crossfade next = clip.next;
			if (next == null) {
				break;
			} else if (next.isLocked()) {
				break;
			} else {
				// This local float shadows the field; a ratio of 0.5 with factor 1.25 gives 0.625,
				// which is raised to 1.
				float factor = (float) (next.getRatio() * this.factor);
				if (factor < 1) {
					factor = 1;
				}
				next.moveBy(factor);
				clip = next.rightSide;
			}
		}

		Clip end = clip.getNextClip();

		Clip ctgt = this.clip;
		while (ctgt != end) {
			Crossfade left = ctgt.previous;
			Crossfade right = ctgt.next;
			if (left != null && right != null) {
				// move the right crossfade on by whole clip lengths until it
				// lies at least one length past the left crossfade
				int length = ctgt.getLength();
				// For example, pixelY 100 and length 800 give newEnd 900, and a type of 300 steps
				// up to 1100.
				int newEnd = left.getPixelY() + length;
				int wo = right.track.getType();
				while (wo < newEnd) {
					wo += length;
				}
				right.track.setType(wo);
			}
			ctgt = ctgt.getNextClip();
		}

		reference.beginBatch();
		for (Clip sil : changed) {
			sil.refresh();
			if (sil.previous != null) {
				sil.previous.dirty = true;
			}
			if (sil.next != null) {
				sil.next.dirty = true;
			}
			sil.dirty = true;
		}
		LockHelper.startTiming();
		reference.endBatch();

	}

	public static void stretch(Clip clip, double factor, String title) {
		new StretchTempoAction(clip, factor, title).run();
	}
}
