package org.elrotra.bpmdj.mixedit.render;

import org.elrotra.bpmdj.mixedit.playback2.Segment;

/**
 * The rendered picture of a segment together with the settings it was rendered with, so the
 * segment can tell when it is stale. A clip renders count blocks of width samples starting at
 * srcOffset; a crossfade also renders its right side from dstOffset with rows of height samples.
 */
public class RenderBuffer extends ImagePixelRenderer {

    /**
     * The quality and the detail (row height cap) the segments render with; the primary buffer
     * of a crossfade is rendered with these and compared against them.
     */
    public static final int DEFAULT_QUALITY = 1;
    public static final int DEFAULT_DETAIL = 64;

    public int width, height, count, srcOffset, dstOffset, layout, kind, ownerId;
    public int quality;
    /**
     * Caps the row height; -1 leaves it at the block width
     */
    public int detail = -1;
    public int paletteVersion, renderVersion;

    public RenderBuffer(Segment segment) {
        super(segment);
    }

    public void begin(int columns, int rowHeight) {
        allocate(columns, rowHeight);
    }

    public void finish() {
        commit();
    }

    public void dispose() {
        release();
    }
}
