package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.DecibelScale;
import org.elrotra.bpmdj.mixedit.audio.BufferedPlayer;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimedCursor;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimelineNode;

/**
 * Tracks the left and right envelope levels. Both decay with the elapsed
 * time and are raised to the curve value of every timeline node that is
 * passed.
 */
public class VolumeEnvelope {

    public static final DecibelScale attackCurve = new DecibelScale(-9, 0);
    private static final DecibelScale releaseCurve = new DecibelScale(-3, 6);
    public float gainLeft;
    public float gainRight;
    public float outputLevel;
    public float level;
    BufferedPlayer clock;
    private TimelineNode cursor = null;
    private long lastTime;

    public VolumeEnvelope(BufferedPlayer clock, TimedCursor startPosition) {
        this.clock = clock;
        // Only outputLevel and level are set. gainLeft and gainRight start at 0.
        setCurrentGain(1.0f);
        cursor = startPosition.nearestNode();
    }

    public VolumeEnvelope() {
        this.clock = null;
        setCurrentGain(1.0f);
        cursor = null;
    }

    /**
     * Sets the output level through the release curve
     */
    public void setOutput(float aOutputLevel) {
        outputLevel = (float) releaseCurve.inverseValue(aOutputLevel);
    }

    /*
     * Updates the volume from the envelope
     */
    public void update() {
        long newTime = clock.getTime();
        // lastTime starts at 0, so the first update treats the whole clock time as elapsed.
        long elapsedTime = newTime - lastTime;
        lastTime = newTime;
        // The decay is linear at 0.0025 per clock unit, so 400 units take a gain from 1 to 0. The
        // result never goes below 0.
        float change = -0.0025f * elapsedTime;
        gainLeft += change;
        gainRight += change;
        if (gainLeft < 0) {
            gainLeft = 0;
        }
        if (gainRight < 0) {
            gainRight = 0;
        }
        long position = clock.getPosition();
        // clock and cursor are null after the no-argument constructor, so update requires the
        // other constructor.
        while (cursor.isReady(position)) {
            // The cursor moves first, so the values applied come from the node just reached.
            cursor = cursor.next;
            gainLeft = applyCurve(gainLeft, cursor.inPoint);
            gainRight = applyCurve(gainRight, cursor.outPoint);
        }
    }

    private float applyCurve(float current, int value) {
        // A negative node value leaves the gain unchanged. Otherwise the gain can only rise here,
        // and only the decay lowers it.
        if (value > -1) {
            float newCurrent = (float) attackCurve.inverseValue(value / 32767.0);
            if (newCurrent > current) {
                return newCurrent;
            } else {
                return current;
            }
        } else {
            return current;
        }
    }

    private void setCurrentGain(float v) {
        // outputLevel is set from the unclamped value. Only level is floored.
        setOutput(v);
        if (v < 1 / 65536.0f) {
            v = 1 / 65536.0f;
        }
        level = v; // the clamp keeps the level strictly positive

    }

    /**
     * Sets the gain, clamped to [0, 1], through the release curve
     */
    public void setGain(float gain) {
        if (gain < 0) {
            gain = 0;
        }
        if (gain > 1) {
            gain = 1;
        }
        setCurrentGain((float) releaseCurve.valueAt(gain));
    }

}
