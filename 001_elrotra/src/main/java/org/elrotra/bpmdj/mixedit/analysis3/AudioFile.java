package org.elrotra.bpmdj.mixedit.analysis3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.elrotra.bpmdj.mixedit.analysis.loudness.Loudness;

/**
 * A readable graph container
 */
public class AudioFile {

	public GraphId header = new GraphId();
	private float tempo;
	private int sampleRate;
	private int frameCount;
	public Loudness histogram;
	private AudioData signature;
	private int magic;

	/**
	 * Reads the graph data from the given file
	 *
	 * @param source
	 *            the file from which to read
	 * @param headerOnly
	 *            if true, the sample data will not be read
	 * @throws IOException
	 *             if the file could not be read, or a derived exception such as
	 *             a {@link FileNotFoundException}
	 */
	public AudioFile(File source, boolean headerOnly) throws IOException {
		final FileInputStream in0 = new FileInputStream(source);
		final BufferedInputStream in1 = new BufferedInputStream(in0);
		final DataInputStream in2 = new DataInputStream(in1);
		try {
			magic = in2.readInt();
			// Only the five magics accepted by isValidMagic use the compact layout. Every other
			// value, including the 6756416 that writeFile emits, is read as the newer layout
			// without further checks.
			final boolean compact = isValidMagic(magic);
			this.header = new GraphId();
			header.fileSize = in2.readLong();
			header.modified = in2.readLong();
			header.created = in2.readLong();
			header.accessed = in2.readLong();

			// Both branches end at byte 1572: here 36 + 6*64*4 = 1572, and in the other 36 + 1 + 4
			// + 1280 + 4 + 247 = 1572. Compact files leave sampleRate at 0.
			if (compact) {
				// compact file format
				for (int i = 0; i < 6 * 64; i++) {
					in2.readInt();
				}
			} else {
				in2.readByte();
				in2.readInt();
				for (int i = 0; i < 5; i++) {
					for (int j = 0; j < 64; j++) {
						in2.readFloat();
					}
				}
				sampleRate = in2.readInt();
				for (int i = 0; i < (4 * 64 - 9); i++) {
					in2.readByte();
				}
			}
			histogram = new Loudness();

			for (int i = 0; i < 30; i++) {
				histogram.bandEnergies[i] = in2.readFloat();
			}
			for (int i = 0; i < 30; i++) {
				in2.readFloat();
			}
			in2.readFloat();
			for (int i = 0; i < 30; i++) {
				in2.skipBytes(10);
			}
			// The tempo double sits at byte 2116, the offset setTempo patches in place. A value
			// out of range aborts the whole read.
			tempo = checkTempo((float) in2.readDouble());
			final int beat = in2.readInt();
			// This count is what getLength multiplies by 256.
			frameCount = in2.readInt();
			if (!headerOnly) {
				signature = new AudioData();
				signature.beatSpan = beat;
				// A sampleRate of 0 means the file stored none, so 44100 is assumed, as in
				// getSampleRate.
				final int fs = sampleRate == 0 ? 44100 : sampleRate;
				signature.setRate(fs, tempo);
				// 2132 = 2116 + 8 (tempo) + 4 (beat) + 4 (count).
				final long size = source.length();
				// the samples start after the 2132 byte header
				final MappedByteBuffer b = in0.getChannel().map(
						FileChannel.MapMode.READ_ONLY, 2132L, size - 2132L);
				// The mapping is by absolute file position, so bytes already buffered by in1 do
				// not shift it. It stays usable after the channel is closed below.
				signature.samples = b.asIntBuffer();
			}
		} finally {
			try {
				in2.close();
			} catch (final IOException e) {
			}
			try {
				in1.close();
			} catch (final IOException e) {
			}
			try {
				in0.close();
			} catch (final IOException e) {
			}
		}

	}

	/**
	 * Returns true if the magic value denotes one of the older, compact
	 * beatgraph formats
	 *
	 * @param magic
	 */
	private static boolean isValidMagic(int magic) {
		return magic == 6756405 ||
				magic == 6756406 ||
				magic == 6756407 ||
				magic == 6756408 ||
				magic == 6756409;

	}

	/**
	 * Tempo must lie in 45..240 inclusive. The IOException makes open return null for such files.
	 */
	private static float checkTempo(final float tempo) throws IOException {
		if (tempo < 45 || tempo > 240)
			throw new IOException("Beatgraph tempo out of range");
		return tempo;
	}

	/**
	 * Creates an empty file
	 */
	public AudioFile() {
	}

	public boolean hasSampleRate() {
		return sampleRate != 0;
	}

	/**
	 * Bit 1 is set when the file stores its sample rate (compact files do not); it is the mark a
	 * flagged item takes over from the file.
	 */
	public int getFlags() {
		return hasSampleRate() ? 1 : 0;
	}

	/**
	 * The bands packed into each sample of the graph: low, mid and high (see Layout), the planes a
	 * renderer can draw on their own.
	 */
	public int getChannels() {
		return 3;
	}

	public int getSampleRate() {
		if (sampleRate == 0) {
			return 44100;
		}
		return sampleRate;
	}

	/**
	 * Sets the new beat data
	 *
	 * @param graphData
	 */
	public void setSignature(AudioData graphData) {
		signature = graphData;
	}

	/**
	 * Returns the beat data
	 *
	 * @param shared
	 *            whether the object, or a copy of it should be returned
	 */
	public AudioData getSignature(boolean shared) {
		// The non-shared copy still shares the sample buffer with this object.
		if (shared)
			return signature;
		return signature.copy();
	}

	/**
	 * Writes the beatgraph to the given file
	 *
	 * @param dest
	 * @throws IOException
	 */
	public void save(final File dest) throws IOException {
		// The graph is written to dest plus ".tmp" and then moved over dest. On failure the
		// temporary file is deleted and the exception rethrown.
		final File tmp = new File(dest.toString() + ".tmp");
		try {
			writeFile(tmp);
			org.elrotra.bpmdj.mixedit.util.FileUtils.moveFile(tmp, dest);
		} catch (final IOException ex) {
			tmp.delete();
			throw ex;
		}
	}

	/**
	 * Writes the graph to the given file
	 *
	 * @param tmp
	 * @throws IOException
	 */
	private void writeFile(final File tmp) throws IOException {
		final FileOutputStream fileStream = new FileOutputStream(tmp);
		final BufferedOutputStream bufferedStream = new BufferedOutputStream(
				fileStream);
		final DataOutputStream out = new DataOutputStream(bufferedStream);
		try {
			// histogram and signature must be set before saving. The 1285 zero bytes below cover
			// the byte, the int and the 5*64 floats the reader skips, so sampleRate lands at byte
			// 1321.
			out.writeInt(6756416); // magic
			out.writeLong(header.fileSize);
			out.writeLong(header.modified);
			out.writeLong(header.created);
			out.writeLong(header.accessed);
			for (int i = 0; i < (5 * 256 + 5); i++) { // unused
				out.writeByte(0);
			}
			out.writeInt(sampleRate);
			for (int i = 0; i < (4 * 64 - 9); i++) {
				out.writeByte(0);
			}
			for (int i = 0; i < 30; i++) {
				out.writeFloat(this.histogram.bandEnergies[i]);
			}
			for (int i = 0; i < 30; i++) {
				out.writeFloat(0);
			}
			// Written at byte 1812; the reader skips it.
			out.writeFloat(histogram.loudness());
			for (int i = 0; i < 30; i++) {
				for (int j = 0; j < 10; j++) {
					out.write(0); // unused
				}
			}
			out.writeDouble(tempo);
			out.writeInt(signature.beatSpan);
			final int[] samples = toIntArray(signature.samples);
			// Sample count at byte 2128, read back as frameCount.
			out.writeInt(samples.length);
			for (final int i : samples)
				out.writeInt(i);
			out.flush();
			out.close();
			bufferedStream.close();
			fileStream.close();
		} catch (final IOException ex) {
			try {
				out.close();
			} catch (final IOException e) {
			}
			try {
				bufferedStream.close();
			} catch (final IOException e) {
			}
			try {
				fileStream.close();
			} catch (final IOException e) {
			}
			throw ex;
		}
	}

	/**
	 * Converts an int buffer to an int array
	 *
	 * @param b
	 */
	private int[] toIntArray(IntBuffer b) {
		// A heap buffer returns its whole backing array. Any other buffer is copied from its
		// position to its limit.
		if (b.hasArray())
			return b.array();
		final IntBuffer slice = b.slice();
		final int a[] = new int[slice.limit()];
		for (int i = 0; i < a.length; i++) {
			a[i] = slice.get();
		}
		return a;
	}

	public static void setTempo(File file, int frames) throws IOException {
		final float newTempo = AudioMath.tempoFromPeriod(frames / 4, 44100f);
		if (file.exists() && file.canWrite()) {
			// Only the 8-byte tempo at offset 2116 is rewritten. "rws" makes each write reach the
			// device synchronously, together with its metadata.
			final RandomAccessFile f = new RandomAccessFile(file, "rws");
			f.seek(2116L); // start of the tempo
			f.writeDouble(newTempo);
			f.close();
		} else
			throw new IOException("File did not exist or cannot be written");
	}

	public int getLength() {
		return frameCount * 256;
	}

	/**
	 * Returns null on any read failure. Only IOExceptions other than a missing file are printed.
	 */
	public static AudioFile open(File file, boolean headerOnly) {
		try {
			return new AudioFile(file, headerOnly);
		} catch (final FileNotFoundException ex) {
		} catch (final IOException ex) {
			ex.printStackTrace();
		} catch (final shared.core.util.errors.UncheckedFailure ex) {
		}
		return null;
	}

	public static GraphId readHeader(File file, boolean headerOnly)
			throws IOException {
		final RandomAccessFile in = new RandomAccessFile(file, "r");
		final int magic = in.readInt();
		// With headerOnly, magics below 6756409 yield null, so 6756409 is the only compact format
		// accepted.
		if (headerOnly && magic < 6756409) {
			in.close();
			return null;
		}
		if (magic == 6756407 ||
				magic == 6756405 ||
				magic == 6756406 ||
				magic == 6756408 ||
				magic == 6756409 ||
				magic == 6756416 // current format
		) {
			final GraphId id = new GraphId();
			id.fileSize = in.readLong();
			id.modified = in.readLong();
			id.created = in.readLong();
			id.accessed = in.readLong();
			in.close();
			return id;
		} else {
			in.close();
			return null;
		}
	}

	/**
	 * Replaces the id with random values, so it almost surely no longer equals any earlier one.
	 */
	public void reset() {
		header = new GraphId();
		header.randomize();
	}

	public int getTempoValue() {
		return AudioMath.framesPerBeat(tempo);
	}

	public void setTempoAndRate(float beatPerSecond, int samplesPerSecond) {
		tempo = beatPerSecond;
		sampleRate = samplesPerSecond;
	}
}
