/*
 * Pulls slots from an AudioRingBuffer and renders them into interleaved stereo floats for
 * readSamples. loadTrack takes the next slot and sizes the segment from its base, limit and index.
 * updateState then assigns clips to the primary and secondary DeckChannel, swapping them so that a
 * clip already loaded keeps its effect state. Index 2 slots render one deck through renderSegment,
 * and index 4 slots render both decks through renderInterpolated, where DeckSyncer supplies
 * syncMode and scaleIndex for the stretches and the ChannelMixer. Every block passes through the
 * FreezeBuffer resampler, and pushState copies deck and sync state into the TimedCursor's current
 * node after each call.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

import org.elrotra.bpmdj.mixedit.audio.FloatSource;
import org.elrotra.bpmdj.mixedit.audio.buffer.AudioRingBuffer;
import org.elrotra.bpmdj.mixedit.audio.buffer.BufferSlot;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimedCursor;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimelineNode;
import org.elrotra.bpmdj.mixedit.audio.spectral.FreezeBuffer;
import org.elrotra.bpmdj.mixedit.analysis3.DecibelScale;
import org.elrotra.bpmdj.mixedit.playback2.Channel;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.IndexListener;

/**
 * Renders the slots of an {@link AudioRingBuffer} through two decks into a
 * stereo output stream. A slot either plays a single clip or crossfades
 * between two clips.
 */
public final class AudioSink implements FloatSource {

    /**
     * Read only when latencyOffset and each instance's resampler are initialized, so a later
     * change affects only sinks created afterwards and never latencyOffset.
     */
    public static int bufferSize = 4096;
    /**
     * Frames by which the resampler (a freeze buffer of bufferSize frames) delays the output
     */
    public static final int latencyOffset = bufferSize;
    /**
     * Ring buffer being rendered; it is replaced by nextSource only inside loadTrack, that is, at
     * a segment boundary.
     */
    private AudioRingBuffer source = null;
    private AudioRingBuffer nextSource = null;
    /**
     * Slot being rendered; null when nothing is loaded, which makes readSamples try loadTrack
     * again on its next call.
     */
    BufferSlot currentEvent = null;
    private TimedCursor config = null;
    /**
     * Float index into source.samples of the next unrendered sample, kept in 0..262143 by the
     * 0x3FFFF masks.
     */
    private int readPos = 0;
    /**
     * Frames in the current slot (its float length divided by the floats per frame given by its
     * index) and frames already rendered; segmentPos reaching segmentLength triggers loadTrack.
     */
    int segmentLength;
    int segmentPos;
    /**
     * Last value sent to DeckListeners, derived in loadTrack as the slot's begin divided by 16.
     */
    private int gridSize = 0;
    private int tempo;
    /**
     * When false, the matching deck is cleared by mixFirst, mixSecond or updateChannel instead of
     * being passed to the crossfader.
     */
    public boolean firstEnabled = true;
    public boolean secondEnabled = true;
    private float[] scratch;
    /**
     * Raw list of DeckListener; add, remove and iteration all synchronize on the list itself.
     */
    private final ArrayList listeners = new ArrayList();
    private IndexListener tempoSink;

    /**
     * Must run before the first crossfade slot, because renderInterpolated reads scratch.length to
     * cap each chunk.
     */
    public void allocateScratch(int length) {
        scratch = new float[length];
    }

    /**
     * Duplicate registrations are ignored; a new listener immediately receives the current grid
     * size, called outside the lock.
     */
    public final void addListener(DeckListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
        listener.onGridChanged(this, gridSize);
    }

    public final void removeListener(DeckListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Replaces any previous listener and, if non-null, pushes the current tempo at once; passing
     * null stops tempo notifications.
     */
    public final void setTempoListener(IndexListener listener) {
        tempoSink = listener;
        if (listener != null) {
            listener.onChange(this.tempo);
        }
    }

    /**
     * Takes effect at the next loadTrack, so the current segment finishes from the old buffer.
     */
    public void setNextSource(AudioRingBuffer source) {
        nextSource = source;
    }

    /**
     * Sizes the scratch the crossfades stretch through to one second of the output's frames.
     */
    public void setFormat(AudioFormat format) {
        // For 44100 frames per second and 2 channels this gives 88200 floats, which
        // renderInterpolated reads as 44100 frames.
        allocateScratch((int) format.getFrameRate() * format.getChannels());
    }

    public void setConfig(TimedCursor cursor) {
        config = cursor;
    }
    public static final DecibelScale panRange = new DecibelScale(-6.0, 6.0);
    protected DeckChannel primary = new DeckChannel(this);
    protected DeckChannel secondary = new DeckChannel(this);
    private final FreezeBuffer resampler = new FreezeBuffer(bufferSize, 4);
    /**
     * Written by DeckSyncer: scaleIndex by computePosition and syncMode by updateMode. Modes -2
     * and 2 mix only the primary or only the secondary deck, -1 and 1 add the blends in the
     * stretch methods, and 0 runs the smoothers without a blend.
     */
    int scaleIndex;
    int syncMode;
    final EffectProcessor leftSmoother = new EffectProcessor();
    final EffectProcessor rightSmoother = new EffectProcessor();
    private DeckSyncer syncer = new DeckSyncer(this);

    /**
     * Chooses deck assignment from the slot index, which also gives floats per frame: 2 for a
     * single clip, 4 for a crossfade; any other index only records mode. Runs after loadTrack has
     * set segmentLength and segmentPos, which loadFirstSlice and reset depend on.
     */
    private void updateState() {
        if (currentEvent.index == 2) {
            syncer.attachTrack(null);
            mode = 2;
            Clip clip = ((Clip) currentEvent.target);
            // A slot without a clip leaves the primary deck empty: if only the primary holds a
            // track it is swapped onto the secondary, otherwise the primary is cleared; gains
            // return to unity.
            if (clip == null) {
                if (primary.track != null) {
                    if (secondary.track == null) {
                        swapDecks();
                    } else {
                        primary.setTrack(null);
                    }
                }
                primary.leftGain = 1f;
                primary.rightGain = 1f;
            } else if (primary.track == clip) {
                primary.loadFirstSlice();
            } else if (secondary.track == clip) {
                // continue playing the clip
                secondary.loadFirstSlice();
                // The clip was on the secondary deck, so swapping keeps its effects and position
                // instead of reloading it.
                swapDecks();
            } else {
                // we need to load the clip
                primary.loadFirstSlice();
                primary.setTrack(clip);
                primary.reset();
            }
        } else if (currentEvent.index == 4) {
            Crossfade fade = (Crossfade) currentEvent.target;
            // updateMode runs before the attach check, so offset and syncMode are current when
            // attachTrack configures the channels.
            syncer.updateMode(fade);
            // The syncer is reattached, resetting the crossfader and smoothers, only when entering
            // crossfade mode or when the fade differs; consecutive slots of the same fade keep
            // their filter state.
            if (mode != 4 || syncer.track != fade) {
                mode = 4;
                syncer.attachTrack(fade);
            }
            // The fade's left side ends on the primary deck and its right side on the secondary,
            // reusing whichever deck already holds that clip.
            if (primary.track == fade.leftSide) {
                primary.loadFirstSlice();
            } else if (secondary.track == fade.leftSide) {
                secondary.loadFirstSlice();
                swapDecks();
            } else {
                primary.setTrack(fade.leftSide);
                primary.loadFirstSlice();
                primary.reset();
            }
            // The right side gets the second slice in both branches; only a different clip is
            // reloaded and reset.
            if (secondary.track == fade.rightSide) {
                secondary.loadSecondSlice();
            } else {
                secondary.loadSecondSlice();
                secondary.setTrack(fade.rightSide);
                secondary.reset();
            }
        } else {
            mode = currentEvent.index;
        }
    }
    final ChannelMixer crossfader = new ChannelMixer();

    private void swapDecks() {
        DeckChannel temp = primary;
        primary = secondary;
        secondary = temp;
    }
    private int mode = -1;

    /**
     * The syncer position and level are written only for crossfade slots, and a null slot clears
     * the node's source.
     */
    private void pushState() {
        if (config == null) {
            return;
        }
        TimelineNode cfg = config.current;
        if (currentEvent == null) {
            cfg.source = null;
        } else {
            cfg.source = currentEvent.target;
            primary.exportState(cfg.firstStats);
            secondary.exportState(cfg.secondStats);
            if (currentEvent.index == 4) {
                cfg.index = syncer.position;
                syncer.writeLevel(cfg);
            }
        }
    }

    @Override
    public int readSamples(float[] output, boolean end) {
        int written = 0;
        if (currentEvent == null) {
            loadTrack();
            if (currentEvent == null) {
                return 0;
            }
        }
        while (written < output.length) {
            // A finished segment loads the next slot and re-enters the loop, so zero-length slots
            // are passed over without rendering.
            if (segmentPos == segmentLength) {
                loadTrack();
                if (currentEvent == null) {
                    break;
                }
                continue;
            }
            if (currentEvent.index == 2) {
                written = renderSegment(output, written, end);
            } else if (currentEvent.index == 4) {
                written = renderInterpolated(output, written, end);
            } else {
                break;
            }
        }
        pushState();
        return written;
    }
    private int trackLength = 0;

    private int renderSegment(float[] output, int written, boolean end) {
        // Two floats per frame: segmentLength 1000 and segmentPos 400 give 1200 floats, which are
        // then cut to the space left in output and to the samples before the end of the ring.
        int toProcess = segmentLength - segmentPos << 1;
        toProcess = Math.min(toProcess, output.length - written);
        toProcess = Math.min(toProcess, source.samples.length - readPos);
        if (primary.track != null) {
            // framesUntilBoundary returns a frame offset from the start of the segment.
            // Subtracting segmentPos and doubling gives the floats until the next automation
            // change, which ends the block early so the new parameters apply from that sample.
            int co = primary.framesUntilBoundary(false);
            co = (co - segmentPos) * 2;
            if (co > 0 && co < toProcess) {
                toProcess = co;
            }
        }
        boolean endOfTrack = end | currentEvent.done;
        int writePos = readPos + toProcess;
        primary.renderRange(source.samples, 2, readPos, writePos, endOfTrack);
        ChannelMixer.applyGain(source.samples, readPos, writePos, primary, end);
        resampler.setLinked(end);
        resampler.process(source.samples, readPos, writePos, output, written);
        // Addition binds tighter than the mask, so the sum wraps: readPos 262000 plus 512 gives
        // 368.
        readPos = readPos + toProcess & 0x3FFFF;
        written += toProcess;
        segmentPos += toProcess >> 1;
        return written;
    }

    private int renderInterpolated(float[] output, int written, boolean end) {
        float[] buffer = source.samples;
        // Output is stereo, so gap floats hold gap/2 frames, while the ring holds four floats per
        // frame.
        int gap = output.length - written;

        int resultFrames = gap >> 1;
        int available = this.segmentLength - segmentPos;
        int chunkFrames = Math.min(resultFrames, available);
        // A chunk is capped by output space, frames left in the slot, scratch capacity and the
        // nearest change from either deck or the tempo curve. Example: 512 frames of space, 300
        // left and a nearest boundary at frame 250 with segmentPos 100 give 150 frames.
        int scratchFrames = scratch.length >> 1;
        chunkFrames = Math.min(chunkFrames, scratchFrames);
        int nextSyncBoundary = primary.framesUntilBoundary(false);
        int secondSyncBoundary = secondary.framesUntilBoundary(false);
        int syncBoundary = syncer.computePosition();
        int endOfCycleIndex = Math.min(nextSyncBoundary, secondSyncBoundary);
        endOfCycleIndex = Math.min(endOfCycleIndex, syncBoundary);
        endOfCycleIndex = endOfCycleIndex - segmentPos;
        // A boundary at or before segmentPos is ignored rather than producing an empty chunk.
        if (endOfCycleIndex > 0 && endOfCycleIndex < chunkFrames) {
            chunkFrames = endOfCycleIndex;
        }
        boolean endOfTrack = end | this.currentEvent.done;
        // both decks are interleaved in the buffer, four floats per frame
        int writePos = readPos + (chunkFrames << 2) & 0x3FFFF;
        primary.renderRange(buffer, 4, readPos, writePos, endOfTrack);
        // The secondary deck uses lanes 2 and 3 of each frame, so both ends move two floats over
        // and wrap.
        int writePos2 = (writePos + 2) & 0x3FFFF;
        int readPos2 = (readPos + 2) & 0x3FFFF;
        secondary.renderRange(buffer, 4, readPos2, writePos2, endOfTrack);
        resampler.setLinked(end);
        renderWithEffects(buffer, readPos, writePos, output, written, end);
        readPos = writePos;
        segmentPos += chunkFrames;
        // Each ring frame produces two output floats.
        return written + (chunkFrames << 1);
    }

    /**
     * When the slot is done and end is false, copies the left sample of each step-spaced frame
     * into the right lane over the range, giving mono output from that deck.
     */
    final void duplicateChannel(final float[] buffer, int step, int readPos, int writePos, boolean end) {
        if (!this.currentEvent.done || end) {
            return;
        }
        for (int i = readPos; i < writePos; i += step) {
            buffer[i + 1] = buffer[i];
        }
    }

    private void renderWithEffects(final float[] inputBuffer, final int readPos, final int writePos, final float[] output, int outPos, boolean endOfCycle) {
        // Modes -2 and 2 hand a single deck to the crossfader. Other modes run the smoothers on
        // any reversed fade channel and dispatch each fade channel to its deck. The crossfader and
        // resampler then run in every mode.
        if (syncMode == -2) {
            mixFirst(true);
        } else if (syncMode == 2) {
            mixSecond(true);
        } else {
            Channel startChannel = syncer.track.startFade;
            if (startChannel.reversed) {
                this.leftSmoother.apply(startChannel, scaleIndex);
                applyFirstStretch(inputBuffer, readPos, writePos, endOfCycle);
            }
            Channel endChannel = syncer.track.endFade;
            if (endChannel.reversed) {
                this.rightSmoother.apply(endChannel, scaleIndex);
                // Secondary lanes start two floats into each frame.
                int b_readPos = readPos + 2;
                int b_writePos = (writePos + 2) % inputBuffer.length;
                applySecondStretch(inputBuffer, b_readPos, b_writePos, endOfCycle);
            }
            updateChannel(syncer.track.startFade, primary);
            updateChannel(syncer.track.endFade, secondary);
        }
        crossfader.process(inputBuffer, readPos, writePos);
        resampler.setFreeze(syncer.track.tempoLocked);
        resampler.push(inputBuffer, readPos, writePos, output, outPos);
    }

    /**
     * With reset true the crossfader is also reset after the update; both callers pass true.
     */
    private void mixFirst(boolean reset) {
        if (!firstEnabled) {
            crossfader.clearBoth();
        } else {
            crossfader.updateBoth(primary);
        }
        if (reset) {
            crossfader.reset();
        }
    }

    private void mixSecond(boolean reset) {
        if (!secondEnabled) {
            crossfader.clearBoth();
        } else {
            crossfader.updateBothSwapped(secondary);
        }
        if (reset) {
            crossfader.reset();
        }
    }

    /**
     * A wide channel is muted by firstEnabled and a non-wide one by secondEnabled, whichever deck
     * is passed.
     */
    void updateChannel(Channel channel, DeckChannel deck) {
        if (channel.wide && !firstEnabled) {
            crossfader.clearChannel(true);
        } else if (!channel.wide && !secondEnabled) {
            crossfader.clearChannel(false);
        } else {
            crossfader.dispatch(channel, deck, scaleIndex);
        }
    }

    final void resetFilters() {
        leftSmoother.reset();
        rightSmoother.reset();
    }

    /**
     * In syncMode -1 the unprocessed primary lanes are saved to scratch before the smoother runs,
     * then mixed with the processed output by position: a counts frames into the segment and b
     * counts those left. Example: segmentLength 1000 and segmentPos 250 at the chunk's first frame
     * give (processed*250 + original*750)/1000. j steps two per frame, so j/2 is the frame index
     * within the chunk.
     */
    private void applyFirstStretch(float[] inputBuffer, int readPos, int writePos, boolean endOfCycle) {
        if (syncMode == -1) {
            AudioCopy.copyWrapped(inputBuffer, 4, readPos, writePos, scratch, 0, false);
        }
        this.leftSmoother.process(inputBuffer, readPos, writePos, endOfCycle);
        if (syncMode == -1) {
            //Warp the first into the second
            int j = 0;
            for (int i = readPos; i != writePos; i = (i + 4) % inputBuffer.length) {
                float i_left = inputBuffer[i];
                float i_right = inputBuffer[i + 1];
                int a = segmentPos + (j / 2);
                int b = segmentLength - a;
                float s_left = (i_left * a + scratch[j] * b) / segmentLength;
                float s_right = (i_right * a + scratch[j + 1] * b) / segmentLength;
                inputBuffer[i] = s_left;
                inputBuffer[i + 1] = s_right;
                j += 2;
            }
        } else if (syncMode == 1) {
            //Scale down the first
            int j = 0;
            for (int i = readPos; i != writePos; i = (i + 4) % inputBuffer.length) {
                float i_left = inputBuffer[i];
                float i_right = inputBuffer[i + 1];
                int a = segmentPos + (j / 2);
                int b = segmentLength - a;
                float s_left = i_left * b / segmentLength;
                float s_right = i_right * b / segmentLength;
                inputBuffer[i] = s_left;
                inputBuffer[i + 1] = s_right;
                j += 2;
            }
        }
    }

    /**
     * Mirror of applyFirstStretch for lanes 2 and 3. In syncMode -1 the processed signal fades in
     * by a/segmentLength. In syncMode 1 the original saved to scratch is weighted by a and the
     * processed signal by b, the reverse of the primary's -1 blend.
     */
    private void applySecondStretch(float[] inputBuffer, int readPos, int writePos, boolean endOfCycle) {
        if (syncMode == 1) {
            AudioCopy.copyWrapped(inputBuffer, 4, readPos, writePos, scratch, 0, false);
        }
        this.rightSmoother.process(inputBuffer, readPos, writePos, endOfCycle);
        if (syncMode == -1) {
            //Scale up the second
            int j = 0;
            for (int i = readPos; i != writePos; i = (i + 4) % inputBuffer.length) {
                float i_left = inputBuffer[i];
                float i_right = inputBuffer[i + 1];
                int a = segmentPos + (j / 2);
                float s_left = i_left * a / segmentLength;
                float s_right = i_right * a / segmentLength;
                inputBuffer[i] = s_left;
                inputBuffer[i + 1] = s_right;
                j += 2;
            }
        } else if (syncMode == 1) {
            //Warp the second into the first
            int j = 0;
            for (int i = readPos; i != writePos; i = (i + 4) % inputBuffer.length) {
                float i_left = inputBuffer[i];
                float i_right = inputBuffer[i + 1];
                int a = segmentPos + (j / 2);
                int b = segmentLength - a;
                float s_left = (i_left * b + scratch[j] * a) / segmentLength;
                float s_right = (i_right * b + scratch[j + 1] * a) / segmentLength;
                inputBuffer[i] = s_left;
                inputBuffer[i + 1] = s_right;
                j += 2;
            }
        }
    }

    /**
     * Advances to the next slot and derives segment geometry, deck state, tempo and grid size from
     * it. A pending nextSource is adopted first. One slot with index 0 is skipped; a second in a
     * row sets currentEvent to null, so readSamples stops.
     */
    private void loadTrack() {
        if (nextSource != null && nextSource != source) {
            source = nextSource;
            nextSource = null;
        }

        if (source == null) {
            return;
        }

        currentEvent = source.takeNext();
        if (currentEvent == null) {
            return;
        }

        if (currentEvent.index == 0) {
            currentEvent = source.takeNext();
            if (currentEvent == null) {
                return;
            } else if (currentEvent.index == 0) {
                // two empty slots in a row end the stream
                currentEvent = null;
                return;
            }
        }
        readPos = currentEvent.base;
        int length = currentEvent.limit - currentEvent.base;
        // A limit before base means the slot wraps the ring: base 260000, limit 1000 and a ring of
        // 262144 floats give 3144 floats.
        if (length < 0) {
            length += source.samples.length;
        }

        if (currentEvent.index > 0) {
            // index is floats per frame, so 3144 floats at index 4 give 786 frames.
            segmentLength = length / currentEvent.index;
        } else {
            segmentLength = 0;
        }
        segmentPos = 0;

        trackLength = currentEvent.begin;
        // updateState runs after segmentLength and segmentPos are reset, since deck reset and the
        // syncer read them.
        updateState();
        // Adding 0.5 before truncation rounds to the nearest integer; the listener hears only
        // changes.
        int newTempo = (int) (0.5 + 1.0584E08F / currentEvent.offset);
        // For example, begin 100 gives a grid size of 6.
        int count = currentEvent.begin / 16;
        if (newTempo != tempo) {
            tempo = newTempo;
            IndexListener sink = tempoSink;
            if (sink != null) {
                sink.onChange(tempo);
            }
        }
        if (count != gridSize) {
            gridSize = count;
            synchronized (listeners) {
                // Listeners are called while the list lock is held, unlike the single call in
                // addListener.
                for (DeckListener listener : (ArrayList<DeckListener>) listeners) {
                    listener.onGridChanged(this, gridSize);
                }
            }
        }
    }
}
