package org.elrotra.bpmdj.mixedit.audio.spectral;

/**
 * Stereo delay of frameSize frames that can freeze its sound. Rows 0 and 1 of each buffer set are
 * banks swapped after a push; row 2 holds the resynthesised frozen output.
 */
public final class FreezeBuffer {

    private boolean linked;
    private final PhaseVocoder processor;
    private final int frameSize;
    private final int hop;
    private float[][] leftBuffers, rightBuffers;
    private int writePos;
    private int bank;
    private boolean swapPending;

    // samples pushed that still have to be played out
    private int pending = 0;

    private boolean freezePending, frozen;

    public FreezeBuffer(int bufferSize, int overlapFactor) {
        this.frameSize = bufferSize;
        // Frames are refreshed where the ring index is a multiple of hop, so hop must be at least
        // 1.
        this.hop = bufferSize / overlapFactor;

        leftBuffers = new float[3][frameSize];
        rightBuffers = new float[3][frameSize];

        processor = new PhaseVocoder(bufferSize, overlapFactor);
    }

    /**
     * Turn freeze mode on/off
     */
    public void setFreeze(boolean freeze) {
        // Turning freeze on only arms it; the next frame refresh makes it frozen. Turning it off
        // takes effect at once.
        if (freeze) {
            if (frozen || freezePending) {
                return;
            }
            freezePending = true;
        } else {
            freezePending = false;
            frozen = false;
        }
    }

    /**
     * Process the incoming signal
     *
     * @param src src[srcStart:srcEnd]
     */
    public void process(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        //toggle frames
        if (swapPending) {
            // A push since the last call swaps which bank is written and which is read back as the
            // pushed copy.
            bank = 1 - bank;
            swapPending = false;
        }

        //process
        if (frozen || freezePending) {
            processFrozen(src, srcStart, srcEnd, dst, dstCursor);
        } else {
            //no delay yet
            if (pending == 0) {
                // src and dst interleave left and right; srcEnd - srcStart must be even, as the
                // copy loops stop only on equality.
                bypass(src, srcStart, srcEnd, dst, dstCursor);
            } else {
                delayOutput(src, srcStart, srcEnd, dst, dstCursor);
            }
        }
    }

    /*
     * Full passthrough, this basically implements pure delay
     */
    private void bypass(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        // Each slot is read before it is overwritten, so output lags input by exactly frameSize
        // frames.
        float[] left = leftBuffers[bank];
        float[] right = rightBuffers[bank];

        // read from the buffers starting at writePos, src starting at srcStart
        int readFrom = writePos;
        int srcMin = srcStart;
        int srcMax = srcEnd;
        while (srcMin != srcMax) {
            dst[dstCursor++] = left[readFrom];
            left[readFrom] = src[srcMin++];
            dst[dstCursor++] = right[readFrom];
            right[readFrom] = src[srcMin++];

            ++readFrom;
            if (readFrom == frameSize) {
                readFrom = 0;
            }
        }

        // we've eaten another secion of the buffer
        writePos = readFrom;
    }

    private void delayOutput(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        float[] left = leftBuffers[bank];
        float[] leftFrozen = leftBuffers[1 - bank];
        float[] right = rightBuffers[bank];
        float[] rightFrozen = rightBuffers[1 - bank];

        // read from the buffers starting at writePos, src starting at srcStart
        int readFrom = writePos;
        int srcMin = srcStart;
        int srcMax = srcEnd;

        // write both front and back buffers, only forward front
        while (srcMin != srcMax) {
            // The other bank holds pushed samples; each is played once and zeroed, and every frame
            // uses up one pending.
            dst[dstCursor++] = left[readFrom] + leftFrozen[readFrom];
            left[readFrom] = src[srcMin++];
            leftFrozen[readFrom] = 0;

            dst[dstCursor++] = right[readFrom] + rightFrozen[readFrom];
            right[readFrom] = src[srcMin++];
            rightFrozen[readFrom] = 0;

            ++readFrom;
            if (readFrom == frameSize) {
                readFrom = 0;
            }
            --pending;
        }
        // A call can run past the remaining pending frames, so the count is clamped at 0.
        if (pending < 0) {
            pending = 0;
        }

        // we've eaten another secion of the buffer
        writePos = readFrom;
    }

    private void processFrozen(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        if (linked) {
            freezeLinked(src, srcStart, srcEnd, dst, dstCursor);
        } else {
            freezeStereo(src, srcStart, srcEnd, dst, dstCursor);
        }
    }

    private void freezeLinked(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        float[] left = leftBuffers[bank];
        float[] leftFrozen = leftBuffers[1 - bank];
        float[] frozen = leftBuffers[2];

        // read from the buffers starting at writePos, src starting at srcStart
        int readFrom = writePos;
        int srcMin = srcStart;
        int srcMax = srcEnd;

        // write both front and back buffers, only forward front
        while (srcMin < srcMax) {
            // While frozen only row 2 is heard; while a freeze is armed the delayed mix still
            // plays.
            dst[dstCursor++] = this.frozen ? frozen[readFrom] : left[readFrom] + leftFrozen[readFrom];
            left[readFrom] = src[srcMin++];
            leftFrozen[readFrom] = 0;
            // Row 2 is zeroed after reading so each overlap-added frame plays once and later
            // frames add onto silence.
            frozen[readFrom] = 0;
            // Steps past the right sample; while linked only the left slots of dst are written.
            ++srcMin;
            ++dstCursor;

            ++readFrom;
            // At each hop boundary a new frame is synthesised; the ring wraps first so writePos is
            // a valid start.
            if (readFrom % hop == 0) {
                if (readFrom == frameSize) {
                    readFrom = 0;
                }

                // we're done with a frame! Process again
                if (freezePending || this.frozen) {
                    if (pending > 0) {
                        // refreshFrames reads writePos, so it must be updated first.
                        writePos = readFrom;
                        refreshFrames();
                    }
                }
            }

            if (pending > 0) {
                --pending;
                // Once the pushed samples run out the freeze ends and normal output resumes.
                if (pending == 0) {
                    // we've used up all the pending.
                    this.frozen = false;
                }
            }
        }

        // we've eaten another secion of the buffer
        writePos = readFrom;
    }

    private void freezeStereo(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        // Same as freezeLinked, for both channels.
        float[] left = leftBuffers[bank];
        float[] leftFrozen = leftBuffers[1 - bank];
        float[] right = rightBuffers[bank];
        float[] rightFrozen = rightBuffers[1 - bank];
        float[] frozenLeft = leftBuffers[2];
        float[] frozenRight = rightBuffers[2];

        // read from the buffers starting at writePos, src starting at srcStart
        int readFrom = writePos;
        int srcMin = srcStart;
        int srcMax = srcEnd;

        // write both front and back buffers, only forward front
        while (srcMin < srcMax) {
            dst[dstCursor++] = frozen ? frozenLeft[readFrom] : left[readFrom] + leftFrozen[readFrom];
            left[readFrom] = src[srcMin++];
            leftFrozen[readFrom] = 0;
            frozenLeft[readFrom] = 0;

            dst[dstCursor++] = frozen ? frozenRight[readFrom] : right[readFrom] + rightFrozen[readFrom];
            right[readFrom] = src[srcMin++];
            rightFrozen[readFrom] = 0;
            frozenRight[readFrom] = 0;

            ++readFrom;
            if (readFrom % hop == 0) {
                if (readFrom == frameSize) {
                    readFrom = 0;
                }

                // we're done with a frame! Process again
                if (freezePending || frozen) {
                    if (pending > 0) {
                        writePos = readFrom;
                        refreshFrames();
                    }
                }
            }

            if (pending > 0) {
                --pending;
                if (pending == 0) {
                    // we've used up all the pending.
                    frozen = false;
                }
            }
        }

        // we've eaten another secion of the buffer
        writePos = readFrom;
    }

    /**
     * src is a power-of-two ring read four samples per frame: a left/right pair into the current
     * bank, then a pair into the other. srcEnd must be reached in steps of 4 after masking or the
     * loop never ends.
     */
    public void push(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        // we'll need to swap next time arround.
        swapPending = true;
        if (frozen || freezePending) {
            pushFrozen(src, srcStart, srcEnd, dst, dstCursor);
        } else {
            pushDirect(src, srcStart, srcEnd, dst, dstCursor);
        }
    }

    private void pushDirect(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        float[] left = leftBuffers[bank];
        float[] leftFrozen = leftBuffers[1 - bank];
        float[] right = rightBuffers[bank];
        float[] rightFrozen = rightBuffers[1 - bank];

        // write into the buffers starting at writePos, src starting at srcStart
        int writeInto = writePos;
        int srcMin = srcStart;
        int srcMax = srcEnd;

        // write both front and back buffers, only forward front
        int srcMask = src.length - 1; // src.length is assumed to be a power of 2.
        while (srcMin != srcMax) {
            // Output is read before the slot is overwritten, as in bypass.
            dst[dstCursor++] = left[writeInto] + leftFrozen[writeInto];
            dst[dstCursor++] = right[writeInto] + rightFrozen[writeInto];

            left[writeInto] = src[srcMin++];
            right[writeInto] = src[srcMin++];

            // wrap around the source ring
            srcMin &= srcMask;

            // push the result onto the frozen buffer
            leftFrozen[writeInto] = src[srcMin++];
            rightFrozen[writeInto] = src[srcMin++];
            srcMin &= srcMask;

            ++writeInto;
            if (writeInto == frameSize) {
                writeInto = 0;
            }

            // this means we'll be 1 buffer further at the end
            pending++;
        }
        // keep max frameSize frames pending
        if (pending > frameSize) {
            // pending counts frames still to play from the other bank and never exceeds one ring
            // length.
            pending = frameSize;
        }

        // we've eaten another secion of the buffer
        writePos = writeInto;
    }

    private void pushFrozen(float[] src, int srcStart, int srcEnd, float[] dst, int dstCursor) {
        float[] left = leftBuffers[bank];
        float[] leftFrozen = leftBuffers[1 - bank];
        float[] right = rightBuffers[bank];
        float[] rightFrozen = rightBuffers[1 - bank];
        float[] leftLastFrame = leftBuffers[2];
        float[] rightLastFrame = rightBuffers[2];

        // write into the buffers starting at writePos, src starting at srcStart
        int writeInto = writePos;
        int srcMin = srcStart;
        int srcMax = srcEnd;

        // write both front and back buffers, only forward front
        int srcMask = src.length - 1; // src.length is assumed to be a power of 2.
        while (srcMin != srcMax) {
            dst[dstCursor++] = frozen ? leftLastFrame[writeInto] : left[writeInto] + leftFrozen[writeInto];
            dst[dstCursor++] = frozen ? rightLastFrame[writeInto] : right[writeInto] + rightFrozen[writeInto];
            // Row 2 is cleared after reading, as in freezeLinked.
            leftLastFrame[writeInto] = 0;
            rightLastFrame[writeInto] = 0;

            left[writeInto] = src[srcMin++];
            right[writeInto] = src[srcMin++];

            // wrap around the source ring
            srcMin &= srcMask;

            // push the result onto the frozen buffer
            leftFrozen[writeInto] = src[srcMin++];
            rightFrozen[writeInto] = src[srcMin++];
            srcMin &= srcMask;

            ++writeInto;
            // Unlike the freeze loops, refreshing here does not wait on pending.
            if (writeInto % hop == 0) {
                if (writeInto == frameSize) {
                    writeInto = 0;
                }

                // we're done with a frame! Process again
                if (freezePending || frozen) {
                    writePos = writeInto;
                    refreshFrames();
                }
            }

            // this means we'll be 1 buffer further at the end
            pending++;
        }
        // keep max frameSize frames pending
        if (pending > frameSize) {
            pending = frameSize;
        }

        // we've eaten another secion of the buffer
        writePos = writeInto;
    }

    private void refreshFrames() {
        // freeze must run first: mixFrame assigns row 2, and process then adds its frame on top.
        if (freezePending) {
            freeze();
        }

        // Analyses rows 0 and 1, both banks, as one frame read from writePos, the oldest slot, and
        // overlap-adds the result into row 2 at the same position.
        processor.process(leftBuffers, writePos, leftBuffers[2], writePos);

        // update the right buffer too.
        if (!linked) {
            // While linked the right rows are left untouched.
            processor.process(rightBuffers, writePos, rightBuffers[2], writePos);
        }

    }

    /**
     * Seeds row 2 with the sum of both banks weighted by the windows still to come.
     */
    private void freeze() {
        freezePending = false;
        frozen = true;

        processor.mixFrame(leftBuffers, writePos);
        if (!linked) {
            processor.mixFrame(rightBuffers, writePos);
        }
    }

    /**
     * Make the left and right channel use the same effect buffer.
     */
    public void setLinked(boolean linked) {
        if (this.linked == linked) {
            return;
        }
        this.linked = linked;
        if (linked) {
            // the right buffers are not used while linked
            return;
        }

        // Unlinking copies all three left rows so the right channel resumes from the same state as
        // the left.
        for (int i = 0; i < 3; i++) {
            System.arraycopy(leftBuffers[i], 0, rightBuffers[i], 0, frameSize);
        }
    }
}
