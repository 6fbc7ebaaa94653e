/*
 * Configures an EchoFilter by passing two 0 to 32768 controls through a logistic curve, and by
 * scaling delay lengths toward MIN_SIZE before handing them on.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;

/**
 * A filter whose parameters are mapped through a sigmoid
 */

final class SigmoidFilter extends EchoFilter {

    /**
     * Length towards which setLength scales its argument by powers of two
     */
    static final int MIN_SIZE = (int) AudioMath.samplesToMillis(75);

    public SigmoidFilter(DelayBuffer buffer) {
        super(buffer);
    }

    public void setParams(int feedback, int f) {
        // Logistic map centred on 16384: 0 gives about 0.018, 16384 gives 0.5 and 32768 about
        // 0.982. The value named feedback drives setDrive, and f drives setFeedback.
        final float fEx = (float) (1 / (1 + Math.exp(-((feedback - 16384f) * 4) / 16384f)));
        final float fbEx = (float) (1 / (1 + Math.exp(-((f - 16384f) * 4) / 16384f)));
        setDrive(fEx);
        setFeedback(fbEx);
    }

    void buildChain(int length) {
        reset();
        setLength(length);
    }

    public void setLength(int length) {
        // length must be positive: 0 never grows, and a negative value overflows to 0, so this
        // loop would not end. Afterwards length is at most MIN_SIZE and above about half of it.
        while (length < MIN_SIZE)
            length *= 2;
        while (length > MIN_SIZE)
            length /= 2;
        super.toDelayLength(Lengths.adjust(length));
    }

    void processChannels(float[] samples, int channelCnt, int from, int toInclusive, boolean mono) {
        if (mono) {
            processMono(samples, channelCnt, from, toInclusive);
        } else
            processStereo(samples, channelCnt, from, toInclusive);
    }

}
