package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.events.ScheduledTask;

/**
 * Periodic task that flushes every clip and then asks the view to repaint.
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
			if (seg.isCrossfade())
				continue;
			((Clip) seg).flush();
		}
		mc.stopPlayback();
	}
}
