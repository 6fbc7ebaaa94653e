/*
 * Keys ClientConnection's open FileBlockReaders by their id, so block requests and closes find
 * readers by the id the client sends.
 */
package org.elrotra.bpmdj.mixedit.conduit;

class ReaderKeyMapper extends org.elrotra.cache3.StrongHashTable {
    final ClientConnection connection;

    ReaderKeyMapper(ClientConnection connection) {
        this.connection = connection;
    }

    protected int keyOf(FileBlockReader object) {
        return object.id;
    }

    @Override
    protected int hashOf(Object o) {
        return keyOf((FileBlockReader) o);
    }
}
