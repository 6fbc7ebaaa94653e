/*
 * Contract for objects that size, write and read their own wire encoding.
 */
package org.elrotra.wire;

public interface Message {
	int serializedSize();
	void writeTo(WireWriter writer);
	void readFrom(BufferReader reader);
}
