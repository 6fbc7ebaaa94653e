/*
 * Holds two gains, A and B, that move linearly towards targets. The setters compute a new target
 * pair and return true only when it differs from the old one. computeSteps divides the remaining
 * gap by a frame count, and step adds one increment per call; ChannelMixer decides when each runs.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * A pair of gains that ramp towards their targets one step at a time.
 */
final class ChannelState {

    float currentA;
    float currentB;
    private float stepA;
    private float stepB;
    private float targetA;
    private float targetB;

    void snapToTarget() {
        this.currentA = targetA;
        this.currentB = targetB;
    }

    /**
     * sampleDelta must be nonzero; the gap is measured from the current value, so calling this
     * mid-ramp restarts from there.
     */
    void computeSteps(int sampleDelta) {
        stepA = (targetA - currentA) / sampleDelta;
        stepB = (targetB - currentB) / sampleDelta;
    }

    /**
     * Steps this state one sample towards its targets.
     */
    public void step() {
        currentA += stepA;
        currentB += stepB;
    }

    boolean setMixTargets(DeckChannel gain, int track) {
        // Track 32768 gives the full deck gain and 16384 gives half.
        float newTargetA = track * gain.leftGain * 3.0517578e-05F;
        float newTargetB = track * gain.rightGain * 3.0517578e-05F;
        // Exact float comparison: only a real change returns true and restarts a ramp.
        if (newTargetA != targetA || newTargetB != targetB) {
            this.targetA = newTargetA;
            this.targetB = newTargetB;
            return true;
        }
        return false;
    }

    boolean setMixTargetsClamped(DeckChannel gain, int track) {
        if (track > 32768) {
            track = 32768;
        }
        return setMixTargets(gain, track);
    }

    boolean setPanTargets(boolean left, boolean in, DeckChannel gain, int track) {
        float gainLeft = gain.leftGain;
        float gainRight = gain.rightGain;
        float newAimOnA;
        float newAimOnB;
        if (left) {
            if (in) {
                // The track splits at 16384. For the left state with in set, track 8192 gives A =
                // (8192 / 16384) = 0.5 of the left gain and B the full right gain. Track 24576
                // gives A = 0 and B = 0.5 of the right gain.
                if (track < 16384) {
                    newAimOnA = (16384 - track) * gainLeft * 6.1035156e-05F;
                    newAimOnB = gainRight;
                } else {
                    newAimOnA = 0;
                    newAimOnB = (32768 - track) * gainRight * 6.1035156e-05F;
                }
            } else {
                if (track < 16384) {
                    newAimOnB = (16384 - track) * gainRight * 6.1035156e-05F;
                    newAimOnA = gainLeft;
                } else {
                    newAimOnB = 0;
                    newAimOnA = (32768 - track) * gainLeft * 6.1035156e-05F;
                }
            }
        } else {
            // Mirror for the right state: track 8192 with in set gives A = 0.5 of the left gain
            // and B = 0; from 16384 on, A is full and B rises with track.
            if (in) {
                if (track < 16384) {
                    newAimOnA = track * gainLeft * 6.1035156e-05F;
                    newAimOnB = 0.0f;
                } else {
                    newAimOnA = gainLeft;
                    newAimOnB = (track - 16384) * gainRight * 6.1035156e-05F;
                }
            } else {
                if (track < 16384) {
                    newAimOnB = track * gainRight * 6.1035156e-05F;
                    newAimOnA = 0;
                } else {
                    newAimOnB = gainRight;
                    newAimOnA = (track - 16384) * gainLeft * 6.1035156e-05F;
                }
            }
        }
        if (newAimOnA != targetA || newAimOnB != targetB) {
            this.targetA = newAimOnA;
            this.targetB = newAimOnB;
            return true;
        }
        return false;
    }

    boolean setTargets(float targetA, float targetB) {
        if (targetA != this.targetA || targetB != this.targetB) {
            this.targetA = targetA;
            this.targetB = targetB;
            return true;
        }
        return false;
    }

}
