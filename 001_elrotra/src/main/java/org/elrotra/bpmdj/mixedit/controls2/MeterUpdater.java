/*
 * Runs each frame to refresh the envelope and widen the meter's two lit clips to its left and
 * right gains.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import org.elrotra.bpmdj.mixedit.application.FrameTimer;

class MeterUpdater extends FrameTimer
{
	final LevelMeter owner;

	MeterUpdater(LevelMeter owner)
	{
		this.owner = owner;
	}

	@Override
	public void onFrame(long now)
	{
		owner.fader.update();
		float gain1 = owner.fader.gainLeft;
		float gain2 = owner.fader.gainRight;
		int w = (int) owner.getWidth();
		if (w == 0)
			return;
		int iWidth = w - owner.padding * 2;
		gain1 *= iWidth;
		gain2 *= iWidth;
		// E.g. width 110, padding 5, gain 0.5 gives 5 + 50 = 55.
		int projectedGain1 = owner.padding + (int) gain1;
		int projectedGain2 = owner.padding + (int) gain2;
		owner.topClip.setWidth(projectedGain1);
		owner.bottomClip.setWidth(projectedGain2);
	}
}
