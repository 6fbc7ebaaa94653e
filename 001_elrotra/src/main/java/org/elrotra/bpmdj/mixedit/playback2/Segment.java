package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.render.Buffer;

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

    Buffer primaryBuffer;
    protected Buffer secondaryBuffer;

    protected Segment(MixController owner) {
        this.owner = owner;
    }

    public abstract Segment copy();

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

    public abstract boolean isValid();

    public abstract Segment next();

    public abstract void stop();

    public abstract boolean isLocked();

    public abstract void start();

    public abstract int size();

    public abstract void prepare();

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
