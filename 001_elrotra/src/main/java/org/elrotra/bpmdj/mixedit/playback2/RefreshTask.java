package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.events.ScheduledTask;

/**
 * Task that flushes every clip, makes the crossfades draw again and then asks the view
 * and the timeline to repaint.
 */
class RefreshTask extends ScheduledTask {

	final MixController mc;

	RefreshTask(MixController mc) {
		this.mc = mc;
	}

	@Override
	public void execute() {
		// Reads the controller's chain without taking a lock.
		for (Segment seg = mc.first; seg != null; seg = seg.next()) {
			// A crossfade is drawn from the colours of both its clips, so its pictures go stale.
			if (seg.isCrossfade())
				((Crossfade) seg).onChanged();
			else
				((Clip) seg).flush();
		}
		mc.stopPlayback();
		// the timeline takes the palette's colours again and draws its tracks anew
		if (mc.updater != null)
			mc.updater.requestTracksLayout();
	}
}
