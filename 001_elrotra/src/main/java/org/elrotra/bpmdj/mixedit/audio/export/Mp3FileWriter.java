/*
 * Writes MP3 output: each block of 16-bit samples is encoded into a reused byte buffer, written to
 * a RandomAccessFile, and the same bytes are passed to an optional Mp3Listener. finish appends the
 * encoder's remaining bytes and closes both the encoder and the file. discard closes the file and
 * deletes it; release drops the buffer and the encoder.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.changes.Song;

public class Mp3FileWriter extends AudioFileWriter {
	EncoderBase encoder;

	private byte[] buffer;

	Mp3Listener listener;

	private RandomAccessFile output;

	Mp3FileWriter(Song project, String path) {
		super(path);
		this.encoder = AppContext.mp3Support.createEncoder(project.getName(), project.getFilePath());
		// Sized for 131072 samples, the largest block Exporter passes in at once.
		this.buffer = new byte[this.encoder.estimateBufferSize(128 * 1024)];
	}

	@Override
	void open(long totalFrames) throws IOException {
		this.output = new RandomAccessFile(this.file, "rw");
		this.output.setLength(0L);
		this.output.seek(0L);
		if (this.listener != null)
			this.listener.onOpen();
	}

	@Override
	void discard() {
		// Does nothing unless open succeeded. Otherwise it tells the listener the file closed
		// before deleting it, and any IOException is only printed.
		if (this.output != null) {
			if (this.listener != null)
				try {
					this.listener.onClose();
				} catch (IOException e) {
					e.printStackTrace();
				}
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
	void writeSamples(short[] block, int offset, int limit) throws IOException {
		int encoded = this.encoder.encodeBuffer(block, offset, limit - offset,
				this.buffer);
		// A negative result from the encoder is turned into an IOException.
		if (encoded < 0) {
			throw new IOException("Could not write mp3 data");
		}
		this.output.write(this.buffer, 0, encoded);
		if (this.listener != null)
			this.listener.onFrame(this.buffer, encoded);
	}

	@Override
	public void finish() throws IOException {
		int tail = this.encoder.flushBytes(this.buffer);
		if (tail > 0) {
			this.output.write(this.buffer, 0, tail);
			if (this.listener != null)
				this.listener.onFrame(this.buffer, tail);
		}
		this.encoder.closeEncoder();
		this.output.close();
	}

	@Override
	void release() {
		this.buffer = null;
		this.encoder = null;
	}

	@Override
	public void flush() throws IOException {
		if (this.listener != null)
			this.listener.onFlush();
	}
}
