/*
 * Turns a channel's cutoff settings and a volume into a ResonantFilter target, then runs that
 * filter over a span of a ring buffer. apply rebuilds the CutoffCurve only when low, current or
 * ratio changed, and reads the cutoff at the volume clamped to 0..32767. A 0..1 value derived from
 * extraBits then lowers one of the filter's two gains.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.curves.CutoffCurve;
import org.elrotra.bpmdj.mixedit.playback2.Channel;

/**
 * Processes the effect parameters and creates effects out of that
 */
public class EffectProcessor {

    private final ResonantFilter filter = new ResonantFilter();
    private final CutoffCurve settings = new CutoffCurve();

    void reset() {
        filter.reset();
    }

    void apply(Channel channel, int aVolume) {

        // (1) if the settings need to be recomputed, then do so
        if (settings.low != channel.low
                || settings.current != channel.current
                || settings.ratio != channel.ratio) {
            settings.configure(32767.0, channel.low, channel.ratio, channel.current);
        }

        // (2) clamp the volume and calculate the real cutoff.
        if (aVolume < 0) {
            aVolume = 0;
        } else if (aVolume > 32767) {
            aVolume = 32767;
        }
        float cutoff = (float) settings.cutoffAt(aVolume);

        // (3) normalize the extra bits data
        float normalized;
        // wide uses the volume, otherwise its mirror. For 24576: case 2048 gives 0.75, 4096 gives
        // 1.5 clamped to 1, and 6144 gives 0.5. Other values give 1, driving one gain to 0; locked
        // picks which gain.
        float constrained = channel.wide ? (float) aVolume : 32767 - aVolume;
        switch (channel.extraBits) {
            default:
                normalized = 1;
                break;
            case 2048:
                normalized = constrained / 32767.0f;
                break;
            case 4096:
                normalized = constrained / 16384.0f;
                if (normalized > 1.0f) {
                    normalized = 1.0f;
                }
                break;
            case 6144: {
                float value = constrained / 16384.0f - 1.0f;
                if (value < 0.0f) {
                    value = 0.0f;
                }
                normalized = value;
                break;
            }
        }

        // (4) set the filter for the given situation
        if (channel.locked) {
            filter.setTarget(cutoff, 1, 1 - normalized);
        } else {
            filter.setTarget(cutoff, 1 - normalized, 1);
        }
    }

    /**
     * to <= from wraps, so equal offsets cover the whole buffer. The second pass starts at
     * (data.length - from) % 4; for example, length 4096 and from 4090 give 2.
     */
    public void process(float[] data, int from, int to, boolean split) {
        if (to > from) {
            filter.process(data, from, to, split);
        } else {
            // wrapped around processing
            filter.process(data, from, data.length, split);
            int rest = (data.length - from) % 4;
            filter.process(data, rest, to, split);
        }
    }

}
