// Stand-in for outside code that can't be had here: the wire runtime's message base class.
// Written from its callers (the message classes in mixedit.changes and MixFileIo).
package a.a.a.a;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public abstract class a_2 {

	/** The serialized size of the message in bytes. */
	public abstract int b();

	/** Writes the fields of the message. */
	public abstract void a(a.a.a.a.c.a_2 out) throws java.io.UnsupportedEncodingException;

	/** Writes the message to a stream; the stream is flushed, not closed. */
	public void a(OutputStream os) throws IOException {
		BufferedOutputStream buffered = new BufferedOutputStream(os);
		try {
			a(new a.a.a.a.c.a_2(buffered));
		} catch (UncheckedIOException x) {
			throw x.getCause();
		}
		buffered.flush();
	}
}
