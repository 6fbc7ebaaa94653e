/*
 * A single-method callback for anything that can flush itself.
 */
package org.elrotra.cache2;

public interface Flusher {

	public void flush();
	
}
