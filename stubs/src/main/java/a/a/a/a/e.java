// Stand-in for outside code that can't be had here: the wire runtime's exception for a message
// that lacks a required field. Written from its callers (the message classes in mixedit.changes).
package a.a.a.a;

public class e extends RuntimeException {

	public e(String message) {
		super(message);
	}
}
