package org.elrotra.bpmdj.mixedit.animation;

/**
 * An ease-out motion from one value to another over a time span. Retargeting keeps the motion
 * going from where it is now towards the new end.
 */
public class MotionCurve {
    public double value;

    double startTime;

    double startValue;

    double endTime;

    double endValue;

    double lastTime;

    public void animate(double t0, double v0, double t1, double v1) {
        startTime = t0;
        startValue = v0;
        endTime = t1;
        endValue = v1;
        lastTime = t0;
        value = v0;
    }

    public void retarget(double t1, double v1) {
        animate(lastTime, value, t1, v1);
    }

    public double valueAt(double t) {
        lastTime = t;
        if (t >= endTime) {
            value = endValue;
        } else {
            double p = 1 - Math.max(0, t - startTime) / (endTime - startTime);
            value = endValue - (endValue - startValue) * p * p * p;
        }
        return value;
    }
}
