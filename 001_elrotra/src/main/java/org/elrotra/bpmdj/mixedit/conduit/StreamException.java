/*
 * Thrown by ChunkReader waits once the reader is closed or failed.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.io.IOException;

public class StreamException extends IOException {
}
