// Stand-in for outside code that can't be had here: the wire runtime's handler for fields the
// message doesn't know. Written from its callers (the message classes in mixedit.changes).
package a.a.a.a.a.a;

public interface b {

	/** Receives an unknown field's value (Long, Integer or byte[] by wire type). */
	void a(int field, Object value);
}
