package org.elrotra.bpmdj.mixedit.conduit;

/**
 * Thrown when the requested file is not available
 *
 */
public class UnavailableException extends Throwable {
}
