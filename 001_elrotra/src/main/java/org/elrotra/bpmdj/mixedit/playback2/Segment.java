package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.render.Buffer;
import org.elrotra.bpmdj.mixedit.render.RenderBuffer;

/**
 * Base class for segments in the mixing engine.
 *
 * Manages two tiers of buffered audio:
 * - Primary buffer, preferred while it is in memory
 * - Secondary buffer, used otherwise
 */
public abstract class Segment {
    public boolean active;
    public long startTime, endTime;
    public boolean dirty;

    RenderBuffer primaryBuffer;
    protected RenderBuffer secondaryBuffer;

    protected Segment(MixController owner) {
        this.owner = owner;
    }

    /**
     * The segment after this one; iterating the mix uses it under this name as well as next()
     */
    public Segment copy() {
        return getNext();
    }

    final MixController owner;
    public int startBar, endBar;
    public void setLevel(int nu) {
        // pixelOffset follows level at 16 pixels per level, so level 3 gives 48.
        level = nu;
        pixelOffset = nu * 16;
    }
    public int level;
    public int pixelOffset;
    public int trackIndex;

    /**
     * A valid segment is a crossfade, with a segment on either side
     */
    public boolean isValid() {
        return isCrossfade();
    }

    public Segment next() {
        return getNext();
    }

    /**
     * Playing state of the segment, kept in active
     */
    public void stop() {
        active = false;
    }

    public boolean isPlaying() {
        return active;
    }

    /**
     * Only a crossfade can lock the tempo
     */
    public boolean isLocked() {
        return false;
    }

    public void start() {
        active = true;
    }

    /**
     * Number of frames of the segment
     */
    public int size() {
        return (int) frames;
    }

    public abstract void prepare();

    /**
     * Clips take the even orders, the crossfade after a clip the odd one after it
     */
    public abstract int getOrder();

    public abstract boolean isCrossfade();

    /**
     * Length of the segment on the tape, in units (beats)
     */
    public int beats;
    /**
     * First unit of the segment on the tape
     */
    public int offset;
    /**
     * First tick of the segment, 16 ticks a unit
     */
    public int startTick;
    /**
     * First frame of the segment and its number of frames, at 44.1 kHz
     */
    public long startFrame, frames;
    /**
     * Raised when the layout and when the rendering of the segment must be redone
     */
    public int layoutVersion, renderVersion;

    /**
     * Places the segment on the tape at the given unit
     */
    public void setOffset(int offset) {
        this.offset = offset;
        this.startTick = offset * 16;
    }

    /**
     * For a crossfade the clip before it, null for a clip
     */
    public Segment getLeftSegment() {
        return null;
    }

    /**
     * For a crossfade the clip after it, null for a clip
     */
    public Segment getRightSegment() {
        return null;
    }

    public Segment getNext() {
        return getRightSegment();
    }

    public Segment getPrevious() {
        return getLeftSegment();
    }

    /**
     * Called when the segment leaves the mix
     */
    public void dispose() {
    }

    /**
     * Called when the times of the mix were rebuilt
     */
    public void refresh() {
    }

    /**
     * Obtain a buffer for this segment from the application's resolver.
     */
    Buffer resolveMedia() {
        return AppContext.Resolver.bufferFor(this);
    }

    /**
     * Release the primary buffer.
     * Future reads fall back to the secondary buffer.
     */
    public synchronized void releasePrimary() {
        // Releasing twice does nothing, and nulling the field afterwards makes later acquires skip
        // this buffer.
        if (primaryBuffer == null) {
            return;
        }
        primaryBuffer.release();
        primaryBuffer = null;
    }

    /**
     * Release the secondary buffer.
     */
    public synchronized void releaseSecondary() {
        if (secondaryBuffer == null) {
            return;
        }
        secondaryBuffer.release();
        secondaryBuffer = null;
    }

    /**
     * Acquire the secondary buffer for reading. Increments ref count.
     */
    public synchronized Buffer acquireSecondary() {
        // Null is returned without touching any count.
        if (secondaryBuffer == null) {
            return null;
        }
        secondaryBuffer.refCount++;
        return secondaryBuffer;
    }

    /**
     * Acquire the best available buffer: primary if in memory,
     * secondary otherwise. Increments ref count.
     */
    public synchronized Buffer acquirePreferred() {
        // A primary that is not in memory is passed over for the secondary. Null comes back only
        // when neither is usable, and each non-null return raises that buffer's refCount by one.
        if (primaryBuffer != null && primaryBuffer.isInMemory()) {
            primaryBuffer.refCount++;
            return primaryBuffer;
        }
        if (secondaryBuffer != null) {
            secondaryBuffer.refCount++;
            return secondaryBuffer;
        }
        return null;
    }

    /**
     * Check if this segment is done and should be removed.
     */
    public boolean isDone() {
        return false;
    }

    /**
     * Release all buffered data.
     */
    public void releaseAll() {
        // Each call takes the lock on its own, so another thread may acquire the secondary between
        // the two releases.
        releasePrimary();
        releaseSecondary();
    }

}
