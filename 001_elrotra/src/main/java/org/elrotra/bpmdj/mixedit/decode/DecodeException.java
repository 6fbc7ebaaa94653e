/*
 * Carries the decoder that failed together with the underlying cause.
 */
package org.elrotra.bpmdj.mixedit.decode;

public class DecodeException extends Exception {
	public Mp3Stream decoder; // the decoder that failed.
	
	Exception cause;
	
	DecodeException(Mp3Stream decoder, Exception cause){
		this.decoder = decoder;
		this.cause = cause;
	}
}
