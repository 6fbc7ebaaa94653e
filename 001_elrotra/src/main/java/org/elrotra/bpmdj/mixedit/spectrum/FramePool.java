/*
 * Rotates three preallocated frames between a writer and a reader. The writer calls advance to get
 * a frame to fill, and the reader calls getCurrent to get the newest finished one. Both methods
 * are synchronized on the pool, so the three slot fields and the spares change together.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

public class FramePool {
    /**
     * The frame the reader currently holds; null until getCurrent first finds a finished frame
     * waiting.
     */
    SpectrumFrame current;
    SpectrumFrame latest;
    SpectrumFrame previous;
    
    private SpectrumFrame spare1;
    private SpectrumFrame spare2;
    private SpectrumFrame spare3;
    
    public FramePool(int frameSize) {
        spare1 = new SpectrumFrame(frameSize);
        spare2 = new SpectrumFrame(frameSize);
        spare3 = new SpectrumFrame(frameSize);
    }
    
    /**
     * A waiting finished frame replaces the one the reader held, and the old one goes back to the
     * spares.
     */
    public synchronized SpectrumFrame getCurrent() {
        if (previous != null) {
            recycle(current);
            current = previous;
            previous = null;
        }
        return current;
    }
    
    /**
     * The frame handed out last time counts as finished and waits as previous; an older previous
     * frame that the reader never picked up is returned to the spares.
     */
    public synchronized SpectrumFrame advance() {
        if (latest != null) {
            if (previous != null) {
                recycle(previous);
            }
            previous = latest;
        }
        latest = takeSpare();
        return latest;
    }
    
    private SpectrumFrame takeSpare() {
        if (spare1 != null) {
            SpectrumFrame f = spare1;
            spare1 = null;
            return f;
        }
        if (spare2 != null) {
            SpectrumFrame f = spare2;
            spare2 = null;
            return f;
        }
        return spare3;
    }
    
    private void recycle(SpectrumFrame frame) {
        if (spare1 == null) spare1 = frame;
        else if (spare2 == null) spare2 = frame;
        else spare3 = frame;
    }
}
