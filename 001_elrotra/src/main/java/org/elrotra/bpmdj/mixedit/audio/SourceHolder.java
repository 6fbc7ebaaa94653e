/*
 * Holds the source, output device and block size that BufferedPlayer applies; each setter ignores
 * an identical value and otherwise notifies observers such as StateUpdater.
 */
package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.events.Observable2;

/**
 * Holds a blocksize, an output device and a blocksource
 */
class SourceHolder extends Observable2
{
    BlockSource source;

    Object outputDevice;
    /**
     * Measured in bytes; setLatency never sets it below minLatency.
     */
    int blockSize;

    public SourceHolder()
    {
    }

    public void setSource(BlockSource source)
    {
            if (this.source == source) return;
            this.source = source;
            this.notifyChanged();
    }

    void setBlockSize(int bytes)
    {
            if (this.blockSize == bytes) return;
            this.blockSize = bytes;
            this.notifyChanged();
    }

    void setOutputDevice(Object object)
    {
            if (this.outputDevice == object) return;
            this.outputDevice = object;
            this.notifyChanged();
    }
}
