// Stand-in for outside code that can't be had here: the frame reader of the MP3 decoder API the
// program calls (javazoom.jl.decoder), over a SeekableInput. It finds each frame itself, so the
// input's position stays at frame starts (the program's seek tables record and restore it), and
// hands the frame to the served JLayer 1.0.1 (relocated to relocated.javazoom.jl by stubs/jlayer),
// which reads its header and later decodes it. Written from the callers (decode.Mp3Stream,
// playback.TrackDecoder, b.update.AudioFormatChecker).
package javazoom.jl.decoder;

import java.io.IOException;
import java.io.InputStream;

import relocated.javazoom.jl.decoder.BitstreamException;
import relocated.javazoom.jl.decoder.Header;

public final class Bitstream {

	/** Sync, version, layer and sample-rate bits: later frames must match the first one here. */
	private static final int KIND = 0xFFFE0C00;

	final SeekableInput input;
	/** Holds the one frame JLayer reads next. */
	private FrameBuffer frame;
	/** JLayer's reader over that frame; renewed after a frame it refused. */
	relocated.javazoom.jl.decoder.Bitstream frames;
	Header header;
	private int kind;

	public Bitstream(SeekableInput input) {
		this.input = input;
		renew();
	}

	private void renew() {
		frame = new FrameBuffer();
		frames = new relocated.javazoom.jl.decoder.Bitstream(frame);
	}

	/** Reads the next frame; BitStreamEOF at the end, InvalidFrame for a frame JLayer refuses. */
	public void b() throws JavaLayerException, IOException {
		int found = findFrame();
		if (found == 0)
			throw new BitStreamEOF();
		frame.load(input, frameLength(found));
		try {
			header = frames.readFrame();
		} catch (BitstreamException e) {
			header = null;
		}
		if (header == null) {
			renew();
			throw new InvalidFrame(null);
		}
		kind = found & KIND;
	}

	/** Samples per channel in the current frame. */
	public int g() {
		if (header.layer() == 1)
			return 384;
		return header.layer() == 3 && header.version() != Header.MPEG1 ? 576 : 1152;
	}

	/** Closes the current frame. */
	public void d() {
		frames.closeFrame();
	}

	/** Back to the start of the stream. */
	public void f() {
		input.b(0);
	}

	/** Closes the stream. */
	public void a() throws IOException {
		input.close();
	}

	/**
	 * Moves the input to the start of the next frame (past an ID3v2 tag at the start) and returns
	 * that frame's header, or 0 at the end of the stream.
	 */
	private int findFrame() throws IOException {
		if (input.a() == 0)
			skipTag();
		int h = 0;
		for (int n = 1;; n++) {
			int c = input.read();
			if (c < 0)
				return 0;
			h = h << 8 | c;
			if (n >= 4 && frameLength(h) > 0) {
				input.a(4);
				return h;
			}
		}
	}

	private void skipTag() throws IOException {
		byte[] b = new byte[10];
		int n = input.read(b, 0, 10);
		if (n == 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			int size = (b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f;
			input.b(10 + size + ((b[5] & 0x10) != 0 ? 10 : 0));
		} else
			input.b(0);
	}

	/** Length in bytes of the frame this header starts, or 0 if it is no (matching) frame header. */
	private int frameLength(int h) {
		int versionBits = h >>> 19 & 3, layerBits = h >>> 17 & 3;
		int bitrateIndex = h >>> 12 & 15, rateIndex = h >>> 10 & 3;
		if ((h & 0xFFE00000) != 0xFFE00000 || versionBits == 1 || layerBits == 0
				|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3
				|| kind != 0 && (h & KIND) != kind)
			return 0;
		int version = versionBits == 3 ? Header.MPEG1 : versionBits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF;
		int layer = 4 - layerBits;
		int bitrate = Header.bitrates[version][layer - 1][bitrateIndex];
		int rate = Header.frequencies[version][rateIndex];
		int padding = h >>> 9 & 1;
		if (layer == 1)
			return (12 * bitrate / rate + padding) * 4;
		int length = 144 * bitrate / rate;
		if (layer == 3 && version != Header.MPEG1)
			length >>= 1;
		return length + padding;
	}

	/** The bytes of one frame, read by JLayer; it reads the end of the stream after them. */
	private static final class FrameBuffer extends InputStream {
		private final byte[] data = new byte[4096];
		private int length, position;

		void load(SeekableInput input, int n) throws IOException {
			length = 0;
			position = 0;
			while (length < n) {
				int read = input.read(data, length, n - length);
				if (read < 0)
					break;
				length += read;
			}
		}

		@Override
		public int read() {
			return position < length ? data[position++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0)
				return 0;
			if (position >= length)
				return -1;
			int n = Math.min(len, length - position);
			System.arraycopy(data, position, b, off, n);
			position += n;
			return n;
		}

		@Override
		public int available() {
			return length - position;
		}
	}
}
