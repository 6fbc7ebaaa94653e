/*
 * Scales 4-float frames of an interleaved ring buffer by two ramped gain pairs: the first two
 * floats of each frame use the left ChannelState and the next two use the right. Setters such as
 * dispatch, updateBoth and clearChannel only change targets and raise dirty. The next process call
 * turns that into a 1024-frame ramp, then holds the gains constant. reset skips the ramp by
 * snapping to the targets, and the static applyGain is a separate path over 2-float pairs with no
 * ramp.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.playback2.Channel;

/**
 * Applies smoothly ramped gains for the left and right channel to an
 * interleaved sample ring buffer.
 */
final class ChannelMixer {

    private final ChannelState left;
    private final ChannelState right;
    private int sampleCount;
    /**
     * Cleared by refresh, so several setter calls between two process calls start only one ramp.
     */
    private boolean dirty;

    ChannelMixer() {
        left = new ChannelState();
        right = new ChannelState();
        sampleCount = 0;
    }

    /**
     * Scales each 2-float pair from start to stop, with no wrap and no ramp. In rectangular mode
     * only the first float is scaled and the right gain is ignored. A gain of exactly 1.0 returns
     * early.
     */
    static void applyGain(float[] data, int start, int stop, DeckChannel gain, boolean rectangular) {
        final float gainLeft = gain.leftGain;
        final float gainRight = gain.rightGain;
        if (rectangular) {
            if (gainLeft == 1.0f) {
                return;
            }
            for (int index = start; index < stop; index += 2) {
                data[index] = data[index] * gainLeft;
            }
        } else {
            if (gainLeft == 1.0f && gainRight == 1.0f) {
                return;
            }
            for (int index = start; index < stop; index += 2) {
                data[index] = data[index] * gainLeft;
                data[index + 1] = data[index + 1] * gainRight;
            }
        }
    }

    /**
     * Jumps both channel gains directly to their targets
     */
    void reset() {
        left.snapToTarget();
        right.snapToTarget();
        sampleCount = 0;
    }

    /**
     * The ramp starts from the current gains, so a target change in mid-ramp bends the ramp
     * instead of jumping.
     */
    private void refresh() {
        dirty = false;
        sampleCount = 1024;
        left.computeSteps(sampleCount);
        right.computeSteps(sampleCount);
    }

    /**
     * Applies the channel gains to the ring buffer from the start
     * offset up to the stop offset, wrapping around at its end.
     */
    void process(float[] data, int start, int stop) {
        if (dirty) {
            refresh();
        }
        // Used as a mask, so data.length must be a power of two; start and stop must sit on
        // 4-float frame boundaries, since both loops end only when a equals stop exactly.
        int size = data.length - 1;
        int a = start;
        // Gains are read before stepping, so the first frame uses the old values and frame 1024 is
        // one step short of the target.
        while (a != stop && sampleCount > 0) {
            sampleCount--;
            float rA = right.currentA;
            float lA = left.currentA;
            float rB = right.currentB;
            float lB = left.currentB;
            data[a++] *= lA;
            data[a++] *= lB;
            a = a & size;
            data[a++] *= rA;
            data[a++] *= rB;
            a = a & size;
            left.step();
            right.step();
        }
        // The ramp never snaps, so later frames use the stepped values, which float rounding can
        // leave slightly off target.
        float rA = right.currentA;
        float lA = left.currentA;
        float rB = right.currentB;
        float lB = left.currentB;
        while (a != stop) {
            data[a++] *= lA;
            data[a++] *= lB;
            a = a & size;
            data[a++] *= rA;
            data[a++] *= rB;
            a = a & size;
        }
    }

    private void updateChannelMode(boolean left, DeckChannel gain, int volume, boolean in) {
        ChannelState channelState = left ? this.left : right;
        dirty |= channelState.setPanTargets(left, in, gain, volume);
    }

    /**
     * Crossfade: volume 8192 gives the left state 24576 (0.75 of the deck gains) and the right
     * 8192 (0.25).
     */
    private void updateChannel(boolean left, DeckChannel gain, int volume) {
        if (left) {
            dirty |= this.left.setMixTargets(gain, 32768 - volume);
        } else {
            dirty |= right.setMixTargets(gain, volume);
        }
    }

    /**
     * Volume 24576 gives left (8192 << 1) = 16384, half gain, and right 49152 clamped to 32768,
     * full gain.
     */
    private void updateChannelShifted(boolean left, DeckChannel gain, int volume) {
        if (left) {
            dirty |= this.left.setMixTargetsClamped(gain, (32768 - volume) << 1);
        } else {
            dirty |= right.setMixTargetsClamped(gain, volume << 1);
        }
    }

    void clearChannel(boolean left) {
        ChannelState channelState = left ? this.left : right;
        dirty |= channelState.setTargets(0.0f, 0.0f);
    }

    private void updateChannelGain(boolean left, DeckChannel gain) {
        ChannelState channelState = left ? this.left : right;
        dirty |= channelState.setTargets(gain.leftGain, gain.rightGain);
    }

    void updateBoth(DeckChannel gain) {
        dirty |= left.setTargets(gain.leftGain, gain.rightGain);
        dirty |= right.setTargets(0.0f, 0.0f);
    }

    void updateBothSwapped(DeckChannel gain) {
        dirty |= left.setTargets(0.0f, 0.0f);
        dirty |= right.setTargets(gain.leftGain, gain.rightGain);
    }

    public void clearBoth() {
        dirty |= left.setTargets(0.0f, 0.0f);
        dirty |= right.setTargets(0.0f, 0.0f);
    }

    /**
     * channel.wide picks the state; modes 2 and 3 pan with in true or false, 4 copies the gains
     * unscaled, 5 uses the doubled crossfade, any other the plain one.
     */
    void dispatch(Channel channel, DeckChannel resultGain, int volume) {
        switch (channel.mode) {
            default:
                updateChannel(channel.wide, resultGain, volume);
                break;
            case 2:
                updateChannelMode(channel.wide, resultGain, volume, true);
                break;
            case 3:
                updateChannelMode(channel.wide, resultGain, volume, false);
                break;
            case 4:
                updateChannelGain(channel.wide, resultGain);
                break;
            case 5:
                updateChannelShifted(channel.wide, resultGain, volume);
                break;
        }
    }

}
