/*
 * Writes 16-bit stereo PCM WAV. open writes the fixed header with its size fields set from the
 * known sample count. writeSamples packs each left/right pair into 4 little-endian bytes in a 256
 * KB buffer, writing the buffer out whenever it fills. finish writes whatever remains and closes
 * the file.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileWriter extends AudioFileWriter {
	// 44-byte PCM WAV header: 44100 Hz, 2 channels, 16 bit
	public static final byte[] header = {82, 73, 70, 70, 36, 8, 0, 0, 87, 65,
			86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 2, 0, 68, -84, 0, 0,
			16, -79, 2, 0, 4, 0, 16, 0, 100, 97, 116, 97, 0, 8, 0, 0};

	private RandomAccessFile output;

	private byte[] buffer = new byte[256 * 1024];

	int bufferPos;

	WavFileWriter(String path) {
		super(path);
	}

	@Override
	void open(long totalSamples) throws IOException {
		// Each frame takes 4 bytes, so the data must fit under 2^31 bytes minus the header. The
		// cast result is also checked for a negative value.
		if (totalSamples << 2 > 2147483648L - header.length) {
			throw new IOException("File will be too large");
		}
		int bytes = (int) (totalSamples << 2);
		if (bytes < 0) {
			throw new IOException("File will be too large");
		}
		this.output = new RandomAccessFile(this.file, "rw");
		this.output.setLength(0L);
		this.output.seek(0L);
		byte[] head = new byte[header.length];
		System.arraycopy(header, 0, head, 0, header.length);
		// Patches the little-endian sizes into the header: bytes 40 to 43 hold the data length,
		// and bytes 4 to 7 hold the data length plus 36.
		head[40] = (byte) (bytes & 0xFF);
		head[41] = (byte) (bytes >> 8 & 0xFF);
		head[42] = (byte) (bytes >> 16 & 0xFF);
		head[43] = (byte) (bytes >> 24 & 0xFF);
		int riff = bytes + 36;
		head[4] = (byte) (riff & 0xFF);
		head[5] = (byte) (riff >> 8 & 0xFF);
		head[6] = (byte) (riff >> 16 & 0xFF);
		head[7] = (byte) (riff >> 24 & 0xFF);
		this.output.write(head);
		this.bufferPos = 0;
	}

	@Override
	public void discard() {
		if (this.output != null) {
			try {
				this.output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.file.delete();
			this.output = null;
		}
	}

	@Override
	public void flush() {
	}

	@Override
	void release() {
		this.buffer = null;
	}

	@Override
	public void writeSamples(short[] block, int offset, int limit)
			throws IOException {
		assert (this.buffer != null);
		int index = offset;
		// Reads values in pairs, so limit minus offset should be even. Because the buffer length
		// is a multiple of 4, the equality test always sees the exact moment it fills.
		while (index < limit) {
			short left = block[(index++)];
			short right = block[(index++)];
			this.buffer[(this.bufferPos++)] = (byte) (left & 0xFF);
			this.buffer[(this.bufferPos++)] = (byte) (left >> 8 & 0xFF);
			this.buffer[(this.bufferPos++)] = (byte) (right & 0xFF);
			this.buffer[(this.bufferPos++)] = (byte) (right >> 8 & 0xFF);
			if (this.bufferPos != this.buffer.length)
				continue;
			this.output.write(this.buffer);
			this.bufferPos = 0;
		}
	}

	@Override
	public void finish() throws IOException {
		if (this.bufferPos != 0) {
			this.output.write(this.buffer, 0, this.bufferPos);
		}
		this.output.close();
	}
}
