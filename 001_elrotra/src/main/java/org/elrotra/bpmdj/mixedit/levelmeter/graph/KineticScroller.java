/*
 * Animates a scroll distance over time for CandidateListView. animateBy adds to the total distance
 * and pushes back the shared end time, and each frame feeds the change in the curve value into the
 * owner's accumulateScroll. Only the accepted part counts as applied, so any part the owner clamps
 * away is offered again on the next frame.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

import org.elrotra.bpmdj.mixedit.application.FrameTimer;
import org.elrotra.bpmdj.mixedit.animation.MotionCurve;

final class KineticScroller extends FrameTimer {
    MotionCurve curve = new MotionCurve();

    long startTime;

    long endTime;

    long deadline;

    double pendingDelta;

    double appliedDelta;

    boolean running;

	final CandidateListView owner;

    KineticScroller(CandidateListView owner) {
		this.owner = owner;
	}

	@Override
    public void start() {
        running = true;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }

    /**
     * When idle, the totals reset and a new curve starts from 0; while running, the delta adds to
     * the total and only the curve's end is retargeted. The end moves only later: a run ending at
     * 1200 that gets 200 ms at 1100 ends at 1300.
     */
    public void animateBy(double delta, long time) {
        if (!running) {
            appliedDelta = 0;
            pendingDelta = 0;
        }
        pendingDelta += delta;


        startTime = System.currentTimeMillis();
        long endDeadline = startTime + time;
        if (endDeadline>endTime) {
            endTime = endDeadline;
        }
        deadline = endTime;

        if (!running) {
            curve.animate(startTime, 0, deadline, pendingDelta);
        } else {
            // only modify the end
            curve.retarget(deadline, pendingDelta);
        }

        if (!running) {
            start();
        }
    }

    @Override
    protected void onFrame(long nanos) {
        double at = System.currentTimeMillis();
        // Clamping to the deadline makes the last frame land exactly on the curve's end value
        // before the timer stops.
        if (at > deadline) {
            at = deadline;
            stop();
        }
        double value = curve.valueAt(at);
        double delta = value - appliedDelta;
        appliedDelta += owner.accumulateScroll(delta);
    }
}
