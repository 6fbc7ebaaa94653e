/*
 * Base for output files. create picks a subclass by extension, ignoring case, and returns null for
 * any other extension. The constructor deletes any file already at the path. Callers call open,
 * then writeSamples repeatedly, then finish, and use discard to delete a failed file.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.File;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.changes.Song;

abstract class AudioFileWriter {
	protected File file;

	AudioFileWriter(String path) {
		this.file = new File(path);
		this.file.delete();
	}

	static AudioFileWriter create(Song project, String path) {
		String lower = path.toLowerCase();
		if (lower.endsWith(".mp3")) {
			return new Mp3FileWriter(project, path);
		}
		if (lower.endsWith(".wav")) {
			return new WavFileWriter(path);
		}
		return null;
	}

	abstract void open(long totalSamples) throws IOException;

	abstract void writeSamples(short[] samples, int from, int to)
			throws IOException;

	public abstract void finish() throws IOException;

	abstract void discard();

	public abstract void flush() throws IOException;

	abstract void release();
}
