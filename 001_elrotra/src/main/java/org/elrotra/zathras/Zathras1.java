/*
 * Final TimeStretcher whose init, destroy and process hooks are all native methods, so its
 * stretching work runs outside Java using the handle.
 */
package org.elrotra.zathras;

/**
 * Time stretcher implemented in native code.
 */
public final class Zathras1 extends TimeStretcher {
    @Override
    protected native void init();

    @Override
    protected native void destroy(long handle);

    @Override
    protected native void process(long handle, boolean last, float[] in, int offset, int[] stretchPositions, int frames, int stretch, float[] out);
}
