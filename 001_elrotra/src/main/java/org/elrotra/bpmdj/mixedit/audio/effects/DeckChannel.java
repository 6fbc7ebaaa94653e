/*
 * Holds one deck: a Clip, three Level automation tracks created from it, slice bounds for the
 * current slot, per-channel gains and a set of effects sharing one DelayBuffer. AudioSink loads a
 * slice, then calls setTrack and reset when the clip changes. framesUntilBoundary advances the
 * levels to the clip position of owner.segmentPos, reconfigures the effect chosen by lowBand and
 * the gains from highBand, and reports frames to the next change. renderRange then applies that
 * effect to one lane pair of the ring buffer.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.audio.buffer.MixStats;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Level;

/**
 * The channel class represents one of the two decks on the filter, together
 * with the state that is associated with that deck.
 *
 */
public final class DeckChannel {

    Clip track;
    Level lowBand;
    Level midBand;
    Level highBand;

    /**
     * Clip range mapped onto the current segment; position is the clip point for owner.segmentPos,
     * recomputed by framesUntilBoundary.
     */
    public int sliceStart;
    public int sliceLength;
    public int position;

    final DelayBuffer delay;
    final Gate gate;
    final Reverb bitcrusher;
    final SigmoidFilter loopEffect;
    final Echo sweepEffect;

    protected float leftGain;
    protected float rightGain;
    /**
     * segmentLength last given to the loop and sweep effects; -1 until reset, so a change of
     * length is detected on the next framesUntilBoundary.
     */
    private int lastUpdate;
    final AudioSink owner;

    public DeckChannel(AudioSink owner) {
        this.owner = owner;
        this.delay = new DelayBuffer(Echo.MAX_DELAY,
                (int) AudioMath.samplesToMillis(20.0));
        this.gate = new Gate();
        this.bitcrusher = new Reverb();
        this.loopEffect = new SigmoidFilter(delay);
        this.sweepEffect = new Echo(delay);
        lastUpdate = -1;
    }

    void releaseBands() {
        if (lowBand != null) {
            lowBand.release();
            lowBand = null;
        }
        if (midBand != null) {
            midBand.release();
            midBand = null;
        }
        if (highBand != null) {
            highBand.release();
            highBand = null;
        }

    }

    /**
     * The previous levels are released before the new clip's are created; a null clip leaves all
     * three bands null, which applyEffect and exportState allow for.
     */
    void setTrack(Clip clip) {
        releaseBands();
        track = clip;
        if (track == null) {
            return;
        }
        midBand = clip.bodyPart.createLevel();
        highBand = clip.tailPart.createLevel();
        lowBand = clip.headPart.createLevel();
    }

    /**
     * This method has to be called when a new track has been loaded.
     */
    final void reset() {
        // Reads owner.segmentLength, so it must follow loadTrack's sizing; force=true makes the
        // call below reapply effect parameters and gains even if no level changed.
        lastUpdate = owner.segmentLength;
        loopEffect.buildChain(owner.segmentLength);
        sweepEffect.reset(owner.segmentLength);
        framesUntilBoundary(true);
    }

    int framesUntilBoundary(boolean force) {
        int co = 1048576000;
        if (track == null) {
            return co;
        }
        // Linear map of segment progress onto the slice: sliceStart 1000, sliceLength 65536 and
        // segmentPos 250 of 1000 give 17384.
        position = sliceStart + owner.segmentPos * sliceLength / owner.segmentLength;
        boolean dirty = lowBand.advance(position);
        dirty = dirty | force;
        int t = lowBand.nextChange;
        if (t < co) {
            co = t;
        }

        // Loop and sweep lengths follow the segment length only when it changes.
        if (lastUpdate != owner.segmentLength) {
            if (lowBand.value == 4) {
                loopEffect.setLength(owner.segmentLength);
            } else if (lowBand.value == 5) {
                sweepEffect.setDelay(owner.segmentLength);
            }
            lastUpdate = owner.segmentLength;
        }

        // When the switch runs for an effect without parameters, the mid band's next change is not
        // counted toward the boundary.
        boolean midEnabled = true;
        if (dirty | midBand.advance(position)) {
            switch (lowBand.value) {
                case 1:
                    gate.setParams(midBand.value,
                            midBand.amount);
                    break;
                case 3:
                    bitcrusher.setParams(midBand.value, midBand.amount);
                    break;
                case 4:
                    loopEffect.setParams(midBand.value, midBand.amount);
                    break;
                case 5:
                    sweepEffect.setParams(midBand.value, midBand.amount);
                    break;
                default:
                    // other filters don't have parameters
                    midEnabled = false;
                    break;
            }
        }
        if (midEnabled) {
            t = midBand.nextChange;
            if (t < co) {
                co = t;
            }
        }
        if (highBand.advance(position) | force) {
            int level = highBand.amount;
            // level divided by 32768 selects a point in panRange. A pan below 16384 keeps the left
            // at scale and lowers the right by pan/16384, so 8192 halves the right; above that the
            // left drops by (32768-pan)/16384, and 16384 leaves both at scale.
            float scale = (float) AudioSink.panRange.valueAt(level * 3.0517578e-05F);
            int pan = highBand.value;
            if (pan < 16384) {
                rightGain = scale * pan * 6.1035156e-05F;
                leftGain = scale;
            } else {
                leftGain = scale * (32768 - pan) * 6.1035156e-05F;
                rightGain = scale;
            }
        }

        t = highBand.nextChange;
        if (t < co) {
            co = t;
        }

        // co becomes the change point relative to the slice. Beyond 65536, or with an empty slice,
        // the rest of the segment is returned; otherwise it is scaled to frames: 32768 of a 65536
        // slice in a 1000-frame segment gives 500.
        co = co - sliceStart;
        if (co > 65536) {
            return owner.segmentLength;
        }
        if (sliceLength == 0) {
            return owner.segmentLength;
        }
        return co * owner.segmentLength / sliceLength;
    }

    /**
     * Without a clip the bands are null and fixed defaults are exported, and getPosition reports
     * 1048576000.
     */
    public void exportState(MixStats stats) {
        stats.startIndex = getPosition();
        stats.endIndex = lowBand == null ? 0 : lowBand.value;
        if (midBand == null) {
            stats.length = 0;
            stats.count = 16384;
        } else {
            stats.length = midBand.value;
            stats.count = midBand.amount;
        }
        if (highBand == null) {
            stats.state = 16384;
            stats.mode = 24576;
        } else {
            stats.state = highBand.value;
            stats.mode = highBand.amount;
        }
    }

    public int getPosition() {
        if (track == null) {
            return 1048576000;
        }
        return position;
    }

    public void loadFirstSlice() {
        sliceStart = owner.currentEvent.start;
        sliceLength = owner.currentEvent.length;
    }

    /**
     * Used for the right side of a crossfade, which takes its range from the slot's fadeIn and
     * fadeOut.
     */
    public void loadSecondSlice() {
        sliceStart = owner.currentEvent.fadeIn;
        sliceLength = owner.currentEvent.fadeOut;
    }

    /**
     * After wrapping, readPos % step restarts on the same lane. For example, step 4
     * with a lane offset of 2 resumes at index 2 when the ring length is a multiple of 4.
     */
    public void renderRange(float[] source, int step, int readPos, int writePos, boolean end) {
        if (readPos < writePos) {
            applyEffect(source, step, readPos, writePos, end);
        } else {
            applyEffect(source, step, readPos, source.length, end);
            applyEffect(source, step, readPos % step, writePos, end);
        }
    }

    /**
     * lowBand selects gate (1), bitcrusher (3), loopEffect (4) or sweepEffect (5); other values
     * and a missing band leave the samples unchanged apart from duplicateChannel.
     */
    private void applyEffect(final float[] source, final int step, final int readPos, final int writePos, boolean end) {
        if (lowBand != null) {
            switch (lowBand.value) {
                case 1:
                    gate.process(source, step, readPos, writePos, end);
                    break;
                case 3:
                    bitcrusher.process(source, step, readPos, writePos, end);
                    break;
                case 4:
                    loopEffect.processChannels(source, step, readPos, writePos, end);
                    break;
                case 5:
                    sweepEffect.process(source, step, readPos, writePos, end);
                    break;
            }
        }
        owner.duplicateChannel(source, step, readPos, writePos, end);
    }
}
