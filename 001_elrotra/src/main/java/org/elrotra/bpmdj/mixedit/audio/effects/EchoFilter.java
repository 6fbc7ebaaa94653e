/*
 * Feeds each sample through five all-pass stages in series, each a ring of DelayNode pairs sized
 * once in the constructor. The wet result is written to the DelayBuffer, and the output blends wet
 * and dry signal. reset clears the buffer and arms a per-stage countdown and a sample budget;
 * while the budget lasts, each stage reads silence until its ring has been filled once. After
 * that, each sample first adds the buffer's echo, weighted by drive, to the input. processStereo
 * and processMono differ only in channel count.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Runs samples through five cascaded all-pass delay stages with feedback,
 * writes the result to the echo buffer and mixes the dry signal back in.
 */
class EchoFilter {

    private final DelayBuffer source;
    private int delayLen0, delayLen1, delayLen2, delayLen3, delayLen4;
    /**
     * Each head moves one node per sample; reading a node before overwriting it delays by the ring
     * length.
     */
    private DelayNode head0, head1, head2, head3, head4;
    private float feedback;
    private float scale;
    private float drive;
    private float gain = 1.0F;

    /**
     * budget counts samples left for the start-up loop; remaining0 to remaining4 count the samples
     * each stage still reads as silence.
     */
    int lastRead;
    int budget;
    int remaining0;
    int remaining1;
    int remaining2;
    int remaining3;
    int remaining4;

    public EchoFilter(DelayBuffer source) {
        this.source = source;
        setFeedback(0.7f);
        setDrive(0.7f);
        initDelays();

        head0 = buildChain(delayLen0);
        head1 = buildChain(delayLen1);
        head2 = buildChain(delayLen2);
        head3 = buildChain(delayLen3);
        head4 = buildChain(delayLen4);
    }

    /**
     * Each new node links to the one before, then the first is linked to the last, closing the
     * ring. Length 3 gives first, third, second, first. A length below 2 yields one node linked to
     * itself.
     */
    private DelayNode buildChain(int length) {
        DelayNode node = new DelayNode();
        DelayNode first = node;
        for (int i = 1; i < length; i++) {
            node = new DelayNode(node);
        }
        first.next = node;
        return first;
    }

    /**
     * Lengths come from 11.025, 220.5, 441, 661.5 and 1102.5; toDelayLength truncates each to an
     * int before SampleRate converts it, so stage 0 is longest and stage 4 shortest.
     */
    private void initDelays() {
        float minLen = 11.025f;
        float maxLen = 1102.5f;
        delayLen4 = toDelayLength(minLen);
        delayLen3 = toDelayLength(1.0f * maxLen / 5.0f);
        delayLen2 = toDelayLength(2.0f * maxLen / 5.0f);
        delayLen1 = toDelayLength(3.0f * maxLen / 5.0f);
        delayLen0 = toDelayLength(maxLen);
    }

    /**
     * scale = sqrt(1 / (1 - feedback)); 0.7 gives about 1.826. Input is divided by it and output
     * multiplied. Feedback must stay below 1, or the root becomes infinite or undefined.
     */
    public void setFeedback(float feedback) {
        this.feedback = feedback;
        this.scale = (float) Math.sqrt(1.0 / (1.0 - feedback));
    }

    /**
     * Same form for drive: 0.7 gives a gain of about 1.826, and drive must stay below 1.
     */
    public void setDrive(float drive) {
        this.drive = drive;
        this.gain = (float) Math.sqrt(1.0f / (1 - drive));
    }

    int toDelayLength(float f) {
        return SampleRate.toSamples((int) f);
    }

    /**
     * Arms the countdowns so values left in the rings from earlier use read as silence. budget
     * becomes the larger of the fill count and the longest delay, so every ring is filled before
     * the steady-state loop reads node values.
     */
    public void reset() {
        source.clear();
        remaining0 = delayLen0;
        remaining1 = delayLen1;
        remaining2 = delayLen2;
        remaining3 = delayLen3;
        remaining4 = delayLen4;
        lastRead = source.fillCount;
        budget = source.fillCount;
        if (delayLen0 > budget) {
            budget = delayLen0;
        }
        if (delayLen1 > budget) {
            budget = delayLen1;
        }
        if (delayLen2 > budget) {
            budget = delayLen2;
        }
        if (delayLen3 > budget) {
            budget = delayLen3;
        }
        if (delayLen4 > budget) {
            budget = delayLen4;
        }
        setFeedback(0.7F);
        setDrive(0.7F);
    }

    /**
     * Moves budget by how far the read position moved since the last call, lengthening or
     * shortening the start-up phase.
     */
    protected int readInput(int i) {
        final int read = source.delayToSamples(i);
        budget += (read - lastRead);
        lastRead = read;
        return read;
    }

    void processStereo(final float[] samples, final int step, int offset, final int length) {

        // Start-up loop: dry input is divided by gain, then by scale, before it enters stage 0.
        while (budget-- > 0 && offset < length) {
            float dryL = samples[offset] / gain;
            float dryR = samples[offset + 1] / gain;
            float inputL = dryL / scale;
            float inputR = dryR / scale;

            // Each stage reads the delayed value d (silence while the countdown is positive),
            // stores w = x + feedback * d, advances, and passes on d - feedback * w, the all-pass
            // form. The right channel tests the counter after its decrement with >= 0, so both
            // channels switch to ring values on the same sample.
            float delayL = (remaining0-- > 0) ? 0.0f : head0.valueA;
            float delayR = (remaining0 >= 0) ? 0.0f : head0.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head0.valueA = inputL;
            head0.valueB = inputR;
            head0 = head0.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = (remaining1-- > 0) ? 0.0f : head1.valueA;
            delayR = (remaining1 >= 0) ? 0.0f : head1.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head1.valueA = inputL;
            head1.valueB = inputR;
            head1 = head1.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = (remaining2-- > 0) ? 0.0f : head2.valueA;
            delayR = (remaining2 >= 0) ? 0.0f : head2.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head2.valueA = inputL;
            head2.valueB = inputR;
            head2 = head2.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = (remaining3-- > 0) ? 0.0f : head3.valueA;
            delayR = (remaining3 >= 0) ? 0.0f : head3.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head3.valueA = inputL;
            head3.valueB = inputR;
            head3 = head3.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = (remaining4-- > 0) ? 0.0f : head4.valueA;
            delayR = (remaining4 >= 0) ? 0.0f : head4.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head4.valueA = inputL;
            head4.valueB = inputR;
            head4 = head4.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            // Wet output is scaled back up and stored. The sample becomes (wet * (1 - drive²) -
            // drive * dry) * gain, and the int cast drops the fraction.
            float wetL = inputL * scale;
            float wetR = inputR * scale;
            source.write(wetL, wetR);
            float outputL = wetL * (1 - drive * drive);
            float outputR = wetR * (1 - drive * drive);
            outputL -= drive * dryL;
            outputR -= drive * dryR;
            outputL *= gain;
            outputR *= gain;
            samples[offset] = (int) outputL;
            samples[offset + 1] = (int) outputR;
            offset += step;
        }

        // Steady state has no countdown checks. After advance, drive times the buffer's echo is
        // added before the stages, but the final mix still uses the plain dry value.
        while (offset < length) {
            float dryL = samples[offset] / gain;
            float dryR = samples[offset + 1] / gain;
            source.advance();
            float phasedL = dryL + drive * source.echoLeft;
            float phasedR = dryR + drive * source.echoRight;
            float inputL = phasedL / scale;
            float inputR = phasedR / scale;

            float delayL = head0.valueA;
            float delayR = head0.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head0.valueA = inputL;
            head0.valueB = inputR;
            head0 = head0.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = head1.valueA;
            delayR = head1.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head1.valueA = inputL;
            head1.valueB = inputR;
            head1 = head1.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = head2.valueA;
            delayR = head2.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head2.valueA = inputL;
            head2.valueB = inputR;
            head2 = head2.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = head3.valueA;
            delayR = head3.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head3.valueA = inputL;
            head3.valueB = inputR;
            head3 = head3.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            delayL = head4.valueA;
            delayR = head4.valueB;
            inputL += delayL * feedback;
            inputR += delayR * feedback;
            head4.valueA = inputL;
            head4.valueB = inputR;
            head4 = head4.next;
            inputL = delayL - (feedback * inputL);
            inputR = delayR - (feedback * inputR);

            float wetL = inputL * scale;
            float wetR = inputR * scale;
            source.write(wetL, wetR);
            float outputL = wetL * (1 - drive * drive);
            float outputR = wetR * (1 - drive * drive);
            outputL -= drive * dryL;
            outputR -= drive * dryR;
            outputL *= gain;
            outputR *= gain;
            samples[offset] = (int) outputL;
            samples[offset + 1] = (int) outputR;
            offset += step;
        }
    }

    /**
     * Mono form of processStereo: only samples[offset] is read and written, and 0 is stored for
     * the right channel.
     */
    void processMono(final float[] samples, final int step, int offset, final int length) {

        while (budget-- > 0 && offset < length) {
            float dryL = samples[offset] / gain;
            float inputL = dryL / scale;

            float delayL = (remaining0-- > 0) ? 0.0f : head0.valueA;
            inputL += delayL * feedback;
            head0.valueA = inputL;
            head0 = head0.next;
            inputL = delayL - (feedback * inputL);

            delayL = (remaining1-- > 0) ? 0.0f : head1.valueA;
            inputL += delayL * feedback;
            head1.valueA = inputL;
            head1 = head1.next;
            inputL = delayL - (feedback * inputL);

            delayL = (remaining2-- > 0) ? 0.0f : head2.valueA;
            inputL += delayL * feedback;
            head2.valueA = inputL;
            head2 = head2.next;
            inputL = delayL - (feedback * inputL);

            delayL = (remaining3-- > 0) ? 0.0f : head3.valueA;
            inputL += delayL * feedback;
            head3.valueA = inputL;
            head3 = head3.next;
            inputL = delayL - (feedback * inputL);

            delayL = (remaining4-- > 0) ? 0.0f : head4.valueA;
            inputL += delayL * feedback;
            head4.valueA = inputL;
            head4 = head4.next;
            inputL = delayL - (feedback * inputL);

            float wetL = inputL * scale;
            source.write(wetL, 0.0f);
            float outputL = wetL * (1 - drive * drive);
            outputL -= drive * dryL;
            outputL *= gain;
            samples[offset] = (int) outputL;
            offset += step;
        }

        // Steady-state mono loop, adding drive times echoLeft only.
        while (offset < length) {
            float dryL = samples[offset] / gain;
            source.advance();
            float phasedL = dryL + drive * source.echoLeft;
            float inputL = phasedL / scale;

            float delayL = head0.valueA;
            inputL += delayL * feedback;
            head0.valueA = inputL;
            head0 = head0.next;
            inputL = delayL - (feedback * inputL);

            delayL = head1.valueA;
            inputL += delayL * feedback;
            head1.valueA = inputL;
            head1 = head1.next;
            inputL = delayL - (feedback * inputL);

            delayL = head2.valueA;
            inputL += delayL * feedback;
            head2.valueA = inputL;
            head2 = head2.next;
            inputL = delayL - (feedback * inputL);

            delayL = head3.valueA;
            inputL += delayL * feedback;
            head3.valueA = inputL;
            head3 = head3.next;
            inputL = delayL - (feedback * inputL);

            delayL = head4.valueA;
            inputL += delayL * feedback;
            head4.valueA = inputL;
            head4 = head4.next;
            inputL = delayL - (feedback * inputL);

            float wetL = inputL * scale;
            source.write(wetL, 0.0f);
            float outputL = wetL * (1 - drive * drive);
            outputL -= drive * dryL;
            outputL *= gain;
            samples[offset] = (int) outputL;
            offset += step;
        }
    }

}
