/*
 * Base for stretchers driven through a native handle: the constructor calls init(), then sizes out
 * from outStride. process passes the stored handle, timings and out to the subclass, and destroy
 * releases the handle once.
 */
package org.elrotra.zathras;

public abstract class TimeStretcher {

    public static final int N = 4096;

    public static final int BATCH = 16;
    public int outStride;
    public final int originalOutputLength;
    public int outLength;
    public int outputNext;
    /**
     * Output buffer, will be filled with stretched audio data
     */
    public final float[] out;

    protected long handle = 0;

    public final int[] timings = new int[BATCH];

    public TimeStretcher() {
        init();
        // Depends on outStride as init() left it: outStride 512 gives (512 << 1) * 16 = 16384
        // floats.
        originalOutputLength = (outStride << 1) * BATCH;
        outLength = originalOutputLength;
        outputNext = outLength;
        out = new float[outLength];
    }

    protected abstract void init();

    public void destroy() {
        if (handle == 0) {
            return;
        }
        destroy(handle);
        // Clearing the handle makes later calls, including the one from finalize, return early.
        handle = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    protected abstract void destroy(long handle);

    public final void process(boolean last, float[] in, int offset, int frames, int stretch) {
        process(handle, last, in, offset, timings, frames, stretch, out);
    }

    protected abstract void process(long handle, boolean last, float[] in, int offset, int[] stretchPositions, int frames, int stretch, float[] out);
}
