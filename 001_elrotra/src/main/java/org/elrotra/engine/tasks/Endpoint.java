/*
 * Host and port of a remote peer that Server.connectTo connects to.
 */
package org.elrotra.engine.tasks;

public interface Endpoint {
	public String host();
	public int port();
}
