package org.elrotra.bpmdj.mixedit.render;

import org.elrotra.bpmdj.mixedit.playback2.Segment;

/**
 * The rendered image of a segment, shared by reference count: the segment holds one reference,
 * each acquire adds one and each release drops one; the last release clears the image.
 */
public abstract class Buffer {

    public final Segment segment;

    /**
     * Pixel columns per rendered column.
     */
    public int oversample = Renderer.oversample;

    /**
     * Darkens all but the first pixel column of each group when oversampling.
     */
    public boolean shadeEdges = Renderer.shadeEdges;

    public int refCount = 1;

    protected Buffer(Segment segment) {
        this.segment = segment;
    }

    public abstract void clear();

    public abstract void allocate(int width, int height);

    public abstract void commit();

    public abstract void clearImage();

    public abstract boolean hasImage();

    public abstract void writeRow(int[] source, int where, int height);

    public void release() {
        synchronized (segment) {
            if (--refCount == 0) {
                clear();
            }
        }
    }

    public boolean isInMemory() {
        return hasImage();
    }
}
