/*
 * Base for Messages that can produce a copy of themselves.
 */
package org.elrotra.wire;

public abstract class Copyable implements Message {
	public abstract Object copy();
}
