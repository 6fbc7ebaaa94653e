package org.elrotra.bpmdj.mixedit.e.i.controls;

/**
 * listens to changes for a specific band in a track
 */
interface BandGainListener {
    /**
     * called when the gain of a specific band index has changed
     * @param index the index of the band
     * @param gain the new gain
     */
    void call(int index, float gain);
}
