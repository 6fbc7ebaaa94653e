/*
 * Mixes delayed copies of the signal into interleaved frames, using the DelayBuffer passed to the
 * constructor. process sends a block to the mono or stereo path, and each path runs three loops in
 * order on one cursor. First, pendingCount frames are written to the buffer dry. Next, frames are
 * mixed with buffer.echoLeft and echoRight while buffer.remaining is positive. Last, the rest read
 * and write buffer.left and right directly at readPos and writePos. Every loop rescales its result
 * by the ratio of two decaying peak followers.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;

/**
 * This class provides an implementation for an echo.
 */
public final class Echo {

    final static int MAX_DELAY = (int) AudioMath.samplesToMillis(2600.0);
    final private DelayBuffer buffer;
    /**
     * For level values up to 32768, setParams makes wetMix and dryMix sum to 1.
     */
    float wetMix;
    float dryMix;
    /**
     * Peak of the absolute input samples, while inPeak holds the peak of the mixed values. Both
     * decay by 0.9999 per frame, so after 10000 quiet frames a peak is about 37 percent of its
     * value.
     */
    float outPeak;
    float inPeak;
    /**
     * Sixteen times the value given to setDelay, before the divisor is applied.
     */
    int delayTime;
    // the divisor applied to the delay time
    int divisor = 1;
    /**
     * The available divisors of the delay
     */
    public static final int[] steps = { 64, 32, 24, 16, 8, 4, 2, 1 };
    /**
     * Sample count last returned by delayToSamples; update adds the change since then to
     * pendingCount.
     */
    private int lastCount;
    /**
     * Frames still to be written dry before echoes are read. It goes negative when the delay
     * shrinks below what is pending; the priming loops then do nothing until later increases
     * cancel the deficit.
     */
    private int pendingCount;

    public Echo(DelayBuffer buffer) {
        this.buffer = buffer;
    }

    public void setParams(int delay, int level) {
        // Maps delay to an index into steps. With 8 steps, 16384 gives 131072 / 32769 = 3, so
        // divisor 16; 0 selects 64, and 32768 still selects 1. Larger values would index past the
        // array.
        int step = (delay * steps.length) / (32768 + 1);
        float over = level / 16384.0f;
        divisor = steps[step];
        update();
        // Up to a level of 16384, the wet share rises from 0 to one half: 8192 gives over 0.5, wet
        // 1/3 and dry 2/3.
        if (over <= 1) {
            wetMix = over / (1 + over);
            dryMix = 1f / (1 + over);
        } else {
            // Above 16384 the shares mirror: 24576 gives undist 0.5, dry 1/3 and wet 2/3, and
            // 32768 leaves only the wet signal.
            float undist = 2 - over;
            dryMix = undist / (1 + undist);
            wetMix = 1f / (1 + undist);
        }
    }

    void reset(int delay) {
        setDelay(delay);
        outPeak = 0;
        inPeak = 0;
        buffer.clear();
        // Both counts are reset from buffer.fillCount after the clear, replacing what setDelay
        // just added, so later updates measure from fillCount.
        pendingCount = buffer.fillCount;
        lastCount = pendingCount;
    }

    public void setDelay(int delay) {
        delayTime = (int) (delay * 16);
        update();
    }

    private void update() {
        // delayToSamples sees the delay divided by divisor, so with delayTime 1600 and divisor 4
        // it converts 400.
        int count = buffer.delayToSamples(delayTime / divisor);
        pendingCount += count - lastCount;
        lastCount = count;
    }

    /**
     * Frames start at from and step by channelCnt, and only the first one or two samples of each
     * frame are read or written, so from must sit on a frame boundary.
     */
    void process(float[] channel, int channelCnt, int from, int toExcl, boolean mono) {
        if (mono) {
            mixMono(channel, channelCnt, from, toExcl);
        } else {
            mixStereo(channel, channelCnt, from, toExcl);
        }
    }

    /**
     * The three loops share the from cursor, so a block can end in any phase, and the next call
     * resumes in whichever phase its counters select.
     */
    private void mixStereo(float[] channel, int channelCnt, int from, int toExcl) {
        // process retain pending
        while (pendingCount > 0 && from < toExcl) {
            pendingCount--;
            float l = channel[from];
            float r = channel[from + 1];
            // Only the scaled dry signal is stored, with no echo added, during these pendingCount
            // frames.
            float lDry = l * dryMix;
            float rDry = r * dryMix;
            // copy the stereo
            buffer.write(lDry, rDry);
            // process input
            float al = l;
            float ar = r;
            if (al < 0) {
                al = -al;
            }
            if (ar < 0) {
                ar = -ar;
            }
            if (al > outPeak) {
                outPeak = al;
            }
            if (ar > outPeak) {
                outPeak = ar;
            }
            al = lDry;
            ar = rDry;
            if (al < 0) {
                al = -al;
            }
            if (ar < 0) {
                ar = -ar;
            }
            if (al > inPeak) {
                inPeak = al;
            }
            if (ar > inPeak) {
                inPeak = ar;
            }
            // The 0.001 terms keep silence from dividing by zero: two zero peaks give ratio 1. For
            // example, dryMix 0.5 and a steady input of 1000 with nothing echoed give peaks 1000
            // and 500, so the output is scaled back to about 1000.
            float ratio = (outPeak + 0.001f) / (inPeak + 0.001f);
            // The ratio only ever raises the mix; a mix louder than the input is left as it is.
            if (ratio < 1f) {
                ratio = 1f;
            }
            // The cast truncates toward zero, so the stored samples are whole numbers.
            channel[from] = (int) (lDry * ratio);
            channel[from + 1] = (int) (rDry * ratio);
            // decrease the input and output peak
            outPeak *= 0.9999;
            inPeak *= 0.9999;
            from += channelCnt;
        }
        // process echoed
        while (buffer.remaining > 0 && from < toExcl) {
            // advance runs before echoLeft and echoRight are read, and write stores the mixed
            // value, so echoes feed into later echoes.
            buffer.advance();
            float l = channel[from];
            float r = channel[from + 1];
            float lDry = (l * dryMix) + (buffer.echoLeft * wetMix);
            float rDry = (r * dryMix) + (buffer.echoRight * wetMix);
            // copy the stereo
            buffer.write(lDry, rDry);
            // process input
            float al = l;
            float ar = r;
            if (al < 0) {
                al = -al;
            }
            if (ar < 0) {
                ar = -ar;
            }
            if (al > outPeak) {
                outPeak = al;
            }
            if (ar > outPeak) {
                outPeak = ar;
            }
            al = lDry;
            ar = rDry;
            if (al < 0) {
                al = -al;
            }
            if (ar < 0) {
                ar = -ar;
            }
            if (al > inPeak) {
                inPeak = al;
            }
            if (ar > inPeak) {
                inPeak = ar;
            }
            float ratio = (outPeak + 0.001f) / (inPeak + 0.001f);
            if (ratio < 1f) {
                ratio = 1f;
            }
            channel[from] = (int) (lDry * ratio);
            channel[from + 1] = (int) (rDry * ratio);
            // decrease the input and output peak
            outPeak *= 0.9999;
            inPeak *= 0.9999;
            from += channelCnt;
        }
        // Frames left after both counters run out go through the direct-array loop.
        writeDelayStereo(channel, channelCnt, from, toExcl);
    }

    /**
     * Same three phases as mixStereo on the first sample of each frame only; the right line of the
     * buffer receives zeros.
     */
    private void mixMono(float[] monoo, int channelCnt, int from, int toExcl) {
        // process retain pending
        while (pendingCount > 0 && from < toExcl) {
            pendingCount--;
            float l = monoo[from];
            float lDry = l * dryMix;
            // copy the stereo
            buffer.write(lDry, 0);
            // process input
            float al = l;
            if (al < 0) {
                al = -al;
            }
            if (al > outPeak) {
                outPeak = al;
            }
            al = lDry;
            if (al < 0) {
                al = -al;
            }
            if (al > inPeak) {
                inPeak = al;
            }
            float ratio = (outPeak + 0.001f) / (inPeak + 0.001f);
            if (ratio < 1f) {
                ratio = 1f;
            }
            monoo[from] = (int) (lDry * ratio);
            // decrease the input and output peak
            outPeak *= 0.9999;
            inPeak *= 0.9999;
            from += channelCnt;
        }
        // process echoed
        while (buffer.remaining > 0 && from < toExcl) {
            buffer.advance();
            float l = monoo[from];
            float lDry = (l * dryMix) + (buffer.echoLeft * wetMix);
            // copy the stereo
            buffer.write(lDry, 0f);
            // process input
            float al = l;
            if (al < 0) {
                al = -al;
            }
            if (al > outPeak) {
                outPeak = al;
            }
            al = lDry;
            if (al < 0) {
                al = -al;
            }
            if (al > inPeak) {
                inPeak = al;
            }
            float ratio = (outPeak + 0.001f) / (inPeak + 0.001f);
            if (ratio < 1f) {
                ratio = 1f;
            }
            monoo[from] = (int) (lDry * ratio);
            // decrease the input and output peak
            outPeak *= 0.9999;
            inPeak *= 0.9999;
            from += channelCnt;
        }
        writeDelayMono(monoo, channelCnt, from, toExcl);

    }

    /**
     * Reads the delayed value at readPos before writing the new mix at writePos. Both indices wrap
     * to 0 after buffer.lastIndex and advance once per frame, so their distance, and with it the
     * echo delay, stays fixed.
     */
    private void writeDelayStereo(float[] out, int channelCnt, int from, int toExcl) {
        int delayFrom;
        // copy the stereo
        while (from < toExcl) {
            float l = out[from];
            float r = out[from + 1];
            delayFrom = buffer.readPos;
            float lDry = (l * dryMix) + (buffer.left[delayFrom] * wetMix);
            float rDry = (r * dryMix) + (buffer.right[delayFrom] * wetMix);
            if (delayFrom == buffer.lastIndex) {
                buffer.readPos = 0;
            } else {
                buffer.readPos++;
            }
            int to = buffer.writePos;
            buffer.left[to] = lDry;
            buffer.right[to] = rDry;
            if (to == buffer.lastIndex) {
                buffer.writePos = 0;
            } else {
                buffer.writePos++;
            }
            // process input
            float al = l;
            float ar = r;
            if (al < 0) {
                al = -al;
            }
            if (ar < 0) {
                ar = -ar;
            }
            if (al > outPeak) {
                outPeak = al;
            }
            if (ar > outPeak) {
                outPeak = ar;
            }
            al = lDry;
            ar = rDry;
            if (al < 0) {
                al = -al;
            }
            if (ar < 0) {
                ar = -ar;
            }
            if (al > inPeak) {
                inPeak = al;
            }
            if (ar > inPeak) {
                inPeak = ar;
            }
            float ratio = (outPeak + 0.001f) / (inPeak + 0.001f);
            if (ratio < 1f) {
                ratio = 1f;
            }
            out[from] = (int) (lDry * ratio);
            out[from + 1] = (int) (rDry * ratio);
            // decrease the input and output peak
            outPeak *= 0.9999;
            inPeak *= 0.9999;
            from += channelCnt;
        }
    }

    /**
     * Single-channel form of writeDelayStereo; only buffer.left is read and written.
     */
    private void writeDelayMono(float[] out, int channelCnt, int from, int toExcl) {
        int delayFrom;
        // copy the stereo
        while (from < toExcl) {
            float l = out[from];
            delayFrom = buffer.readPos;
            float lDry = (l * dryMix) + (buffer.left[delayFrom] * wetMix);
            if (delayFrom == buffer.lastIndex) {
                buffer.readPos = 0;
            } else {
                buffer.readPos++;
            }
            int to = buffer.writePos;
            buffer.left[to] = lDry;
            if (to == buffer.lastIndex) {
                buffer.writePos = 0;
            } else {
                buffer.writePos++;
            }
            // process input
            float al = l;
            if (al < 0) {
                al = -al;
            }
            if (al > outPeak) {
                outPeak = al;
            }
            al = lDry;
            if (al < 0) {
                al = -al;
            }
            if (al > inPeak) {
                inPeak = al;
            }
            float ratio = (outPeak + 0.001f) / (inPeak + 0.001f);
            if (ratio < 1f) {
                ratio = 1f;
            }
            out[from] = (int) (lDry * ratio);
            // decrease the input and output peak
            outPeak *= 0.9999;
            inPeak *= 0.9999;
            from += channelCnt;
        }
    }

}
