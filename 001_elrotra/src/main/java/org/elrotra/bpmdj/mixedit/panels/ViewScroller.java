/*
 * Animates the visible timeline range frame by frame. x is the start of the range and y its end,
 * each following its own motion curve. Each frame snaps both edges to beats and tells the model
 * the new range only when the snapped values change. animateTo either starts the curves fresh or,
 * while an animation is running, retargets them, and moveTo stops the animation and jumps straight
 * to a range.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.FrameTimer;
import org.elrotra.bpmdj.mixedit.animation.MotionCurve;

class ViewScroller extends FrameTimer {
	long startTime;
	long defaultEnd;
	long customEnd;
	long endTime;
	MotionCurve xMotion = new MotionCurve();
	MotionCurve yMotion = new MotionCurve();
	/**
	 * Set by start and cleared by stop; animateTo checks it to choose between a fresh animation
	 * and a retarget.
	 */
	boolean running;
	private double lastX;
	private double lastY;
	final TimelinePane controller;

	ViewScroller(TimelinePane timeline) {
		this.controller = timeline;
	}

	@Override
	public void start() {
		this.running = true;
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
		this.running = false;
	}

	void moveTo(double from, double to) {
		this.stop();
		this.xMotion.value = from;
		this.yMotion.value = to;
		// The range passed on here is not snapped, unlike the values onFrame sends.
		this.controller.model.notifyRange(from, to);
	}

	void animateTo(double targetX, double targetY, long duration) {
		this.startTime = System.currentTimeMillis();
		double distance = Math.abs(targetX - this.xMotion.value)
				+ Math.abs(targetY - this.yMotion.value);
		int span = this.controller.model.lengthUnits;
		if (span < TimelinePane.MIN_SPAN) {
			span = TimelinePane.MIN_SPAN;
		}

		// The duration grows with how far both edges move, relative to twice the mix length (at
		// least MIN_SPAN). Example: span 400 with a total movement of 400 gives 0.5 and 50 + 400 =
		// 450 ms.
		double relative = distance / (double) (2 * span);
		if (duration == 0L) {
			long end = this.startTime
					+ (long) (50.0D + 800.0D * relative);
			// End times only move later, so a new request never cuts short an animation already
			// running.
			if (end > this.defaultEnd) {
				this.defaultEnd = end;
			}

			this.endTime = this.defaultEnd;
		} else {
			long end = this.startTime + duration;
			if (end > this.customEnd) {
				this.customEnd = end;
			}

			this.endTime = this.customEnd;
		}

		if (!this.running) {
			this.xMotion.animate(this.startTime, this.xMotion.value,
					this.endTime, targetX);
			this.yMotion.animate(this.startTime, this.yMotion.value,
					this.endTime, targetY);
		} else {
			this.xMotion.retarget(this.endTime, targetX);
			this.yMotion.retarget(this.endTime, targetY);
		}

		if (!this.running) {
			this.start();
		}

	}

	@Override
	public void onFrame(long now) {
		double time = System.currentTimeMillis();
		// On the last frame time is clamped to endTime, so the curves land exactly on their
		// targets before the timer stops.
		if (time > (double) this.endTime) {
			time = (double) this.endTime;
			this.stop();
		}

		double x = this.xMotion.valueAt(time);
		double y = this.yMotion.valueAt(time);
		// shift both edges so the visible span is kept
		if (x < TimelinePane.MIN_OFFSET) {
			y += TimelinePane.MIN_OFFSET - x;
			x = TimelinePane.MIN_OFFSET;
		}

		double span = y - x;
		double snappedX = this.controller.snapToBeat(x, span);
		double snappedY = this.controller.snapToBeat(y, span);
		// A frame whose snapped edges are unchanged sends nothing to the model.
		if (snappedX != this.lastX || snappedY != this.lastY) {
			this.lastX = snappedX;
			this.lastY = snappedY;
			if (this.controller.model != null) {
				this.controller.model.notifyRange(snappedX, snappedY);
			}

		}
	}
}
