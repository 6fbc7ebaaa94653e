/*
 * Holds one block of file bytes: its index, range and data.
 */
package org.elrotra.bpmdj.mixedit.conduit;

public class Chunk {
    public int offset;
    public int end;
    public byte[] data;
    public int index;

    public Chunk(int index) {
        this.index = index;
    }
}
