/*
 * Holds one seek point: a sample position and its byte offset.
 */
package org.elrotra.bpmdj.mixedit.decode;

final class Mark {

    int sample;
    int byteOffset;

    public Mark(int sample, int offset) {
        this.sample = sample;
        this.byteOffset = offset;
    }

    public Mark() {
    }

}
