// Stand-in for outside code that can't be had here: the input a Bitstream reads from, with a byte
// position that can be read, set and stepped back. Written from its callers and from
// decode.ChunkedSeekableInput, which extends it.
package javazoom.jl.decoder;

import java.io.InputStream;

public abstract class SeekableInput extends InputStream {

	/** The current byte position. */
	public abstract int a();

	/** Moves to the given byte position. */
	public abstract void b(int position);

	/** Steps back n bytes. */
	public abstract void a(int n);
}
