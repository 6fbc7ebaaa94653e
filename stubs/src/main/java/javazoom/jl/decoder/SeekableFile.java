// Stand-in for outside code that can't be had here: a SeekableInput over a file, read through a
// small buffer. Written from its callers (decode.Mp3Stream, playback.TrackDecoder,
// b.update.AudioFormatChecker).
package javazoom.jl.decoder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFile extends SeekableInput {

	private final RandomAccessFile file;
	private final byte[] buffer = new byte[8192];
	private long bufferStart;
	private int bufferLength;
	private int position;

	public SeekableFile(String path) throws IOException {
		file = new RandomAccessFile(path, "r");
	}

	@Override
	public int read() throws IOException {
		if (!fill())
			return -1;
		return buffer[(int) (position++ - bufferStart)] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, (int) (bufferStart + bufferLength - position));
		System.arraycopy(buffer, (int) (position - bufferStart), b, off, n);
		position += n;
		return n;
	}

	/** Makes the buffer hold the current position; false at the end of the file. */
	private boolean fill() throws IOException {
		if (position >= bufferStart && position < bufferStart + bufferLength)
			return true;
		file.seek(position);
		bufferStart = position;
		bufferLength = Math.max(file.read(buffer), 0);
		return bufferLength > 0;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = Math.max(0, Math.min(n, file.length() - position));
		position += skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.max(0, file.length() - position);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	@Override
	public int a() {
		return position;
	}

	@Override
	public void b(int position) {
		this.position = position;
	}

	@Override
	public void a(int n) {
		position = Math.max(0, position - n);
	}
}
