package org.elrotra.bpmdj.mixedit.decode;

import java.io.IOException;

import javazoom.jl.decoder.BitStreamEOF;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.InvalidFrame;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SeekableFile;
import javazoom.jl.decoder.SeekableInput;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;

/**
 * Decodes an mp3 file into a ring buffer of interleaved stereo samples.
 */
public final class Mp3Stream implements Obuffer {

	public final SeekTable frameIndex; // table for seeking.
	
	protected final SeekableInput input;
	protected final Bitstream bitstream;
	protected final Decoder decoder;
	protected final Mark seekResult = new Mark();

	final boolean stereoOut;

	private int frameSamples; // nr of samples in current frame
	private boolean eof; // End of file reached, can't continue
	private int framePos; // the position
	/** in pairs of samples */
	int decodedSamples; // total number of samples already decoded.
	int totalLength = -1;
	public final String path;
	private int writePos = 0x0;
	private int rightWritePos = 1;
	private final boolean monoOut;
	public final float[] pcmBuffer = new float[65536];
	private float[] resampleBuffer;
	private int bufferFill = 0;
	private int baseOffset = 0;

	private static final int decoderBlockSize = 2304; // the decoder will decode
														// blocks of 2304
														// samples.
	private static final int outputBlockSize = 1152;
	private int writeIndex = 0;
	private int bufferStart = Integer.MAX_VALUE;
	private int bufferEnd = Integer.MIN_VALUE;

	private double rateRatio;

	private int lastPos;

	private int lastOffset;
	CacheKey cacheKey;
	int slot;
	
	/**
	 * Decoder callback with 32 samples per call. Output is interleaved L/R in a 65536-float ring,
	 * so indices wrap with & 0xFFFF. Mono input is written twice, once per side.
	 */
	@Override
	public void a(int channelId, float[] samples) {
		float[] buffer = resampleBuffer;
		if (stereoOut){
			int w = writePos;
			
			for(int i =0;i < 32;i++){
				buffer[w] = samples[i];
				buffer[w + 1] = samples[i];
				w = (w + 2) & 0xFFFF;
			}
			writePos = w;
			// The decoder gives one channel in this mode, so it goes to both slots; the right
			// pointer just stays one past the left.
			rightWritePos = writePos+1;
		}else if (monoOut){
			int w = writePos;
			for(int i =0;i < 32;i++){
				float sample = samples[i];
				buffer[w++] = sample;
				buffer[w++] = sample;
				w &= 0xFFFF;
			}
			writePos = w;
		} else {
			int w = channelId == 0 ? writePos : rightWritePos;
			
			for(int i =0;i < 32;i++){
				buffer[w] = samples[i];
				w = (w + 2) & 0xFFFF;
			}
			if (channelId == 0)
				writePos = w;
			else
				rightWritePos = w;
		}
	}

	/**
	 * The right channel always starts one float after the left one.
	 */
	public void setWritePos(int i) {
		writePos = i;
		rightWritePos = i + 1;
	}

	/** Decode the entire file, building a seek table every 10 frames */
	protected void decodeAll() throws IOException {
		framePos = 0;
		int frame = 0;
		try {
			for (;;) {
				// A seek entry is stored every 10 frames, taken before the frame is read, so each
				// entry points at the start of a frame.
				if (frame % 10 == 0) {
					int filePos = input.a();
					frameIndex.add(framePos, filePos);
				}
				bitstream.b();
				bitstream.d();
				int samples = bitstream.g();

				framePos += samples;
				frame++;
			}
		} catch (BitStreamEOF e) {
		} catch (InvalidFrame e) {
		} catch (JavaLayerException e) {
			e.printStackTrace();
		}

		// Whatever ended the scan, the samples counted so far become the track length.
		totalLength = framePos;
		frameIndex.finish(totalLength);
		decoder.d();
		bitstream.f();
	}

	/** ensure that the frame in which the sample is contain is decoded too */
	int decodeFrameAt(int sample) {
		int filePos = frameIndex.lookup(sample, seekResult);
		// At or past the end nothing is decoded; the eof flag makes fillTo pad with zeroes.
		if (sample >= totalLength) {
			eof = true;
			return 0;
		}
		// A lookup that lands at sample 0 resets the decoder and bitstream instead of seeking.
		if (seekResult.sample == 0) {
			decodedSamples = 0;
			decoder.d();
			bitstream.f();
		} else {
			input.b(seekResult.byteOffset);
			decoder.c();
			decodedSamples = seekResult.sample;
		}
		eof = false;
		return filePos;
	}

	/**
	 * Reads samples in the file
	 * 
	 * @throws DecodeException
	 *             if the decoder cannot continue
	 */
	public int readSamples(int start, int count) throws DecodeException {
		try {
			if (resampleBuffer == pcmBuffer) // no resampling here
				return fillTo(start, count);
			else
				return renderResampled(start, count);
		} catch (IOException e) {
			throw new DecodeException(this, e);
		}
	}

	private int renderResampled(int start, int count) throws IOException,
			DecodeException {
		// Source position = output position times rateRatio; e.g. 48000 Hz gives a ratio of about
		// 1.088, so output sample 1000 reads source sample near 1088.
		double startPosd = start * rateRatio;
		int resampledOffset = fillTo((int) startPosd,
				(int) (1.0 + ((start + count) * rateRatio - startPosd)));

		// deltaresampledOffset: diff between the previous and new start
		int deltaresampledOffset = start - lastPos;
		// The output offset moves on from the last call by twice the change in start position (two
		// floats per sample) and stays even, so left stays on even indices.
		int resampledOutOffset = (lastOffset + (deltaresampledOffset << 1)) & 0xFFFE;

		for (int i = 0; i < count; i++) {
			double posd = (i + start) * rateRatio;
			int pos = (int) posd;

			// linear interpolation
			float cL = (float) (posd - pos), cR = 1f - cL;

			// Each output sample interpolates between source frame pos and pos+1, so the fill
			// above asks for one extra sample.
			int baseOffset = resampledOffset
					+ ((pos - (int) startPosd) << 1);
			float leftNow = resampleBuffer[baseOffset++ & 0xFFFF] * cR;
			float rightNow = resampleBuffer[baseOffset++ & 0xFFFF] * cR;
			float leftNext = resampleBuffer[baseOffset++ & 0xFFFF] * cL;
			float rightNext = resampleBuffer[baseOffset & 0xFFFF] * cL;
			int offset = resampledOutOffset + (i << 1);
			pcmBuffer[offset & 0xFFFF] = leftNow + leftNext;
			pcmBuffer[(offset + 1) & 0xFFFF] = rightNow + rightNext;
		}

		// remember stuff
		lastPos = start;
		lastOffset = resampledOutOffset;
		return resampledOutOffset;
	}

	/** decode at least until the given sample and return the pcmBuffer offset */
	private int fillTo(int sample, int count) throws IOException,
			DecodeException {
		// The count is in stereo pairs, so it must fit in half the 65536-float ring.
		if ((count << 1) > 65535)
			throw new DecodeException(this, new Exception(
					"Decoder has to produce more samples than its buffer allows"));

		int start = sample, stop = start + count;

		// we start anew
		if (start < bufferStart || start > (bufferEnd + 64 * 180)) {
			int filePosition = decodeFrameAt(sample);
			baseOffset = 0;
			writeIndex = 0;

			if (sample < 0) { // underrun
				bufferStart = sample;
				bufferEnd = sample;
			} else if (sample >= totalLength) {// overrun
				bufferStart = sample;
				bufferEnd = sample;
			} else {
				bufferStart = filePosition;
				bufferEnd = filePosition;
			}
			bufferFill = 0;
		}

		while (stop > bufferEnd) {
			// shift the buffer whenever less than one decoder block is free
			if ((resampleBuffer.length - bufferFill) < decoderBlockSize) {
				baseOffset = (baseOffset + decoderBlockSize) & 0xFFFF;
				bufferStart += outputBlockSize;
				bufferFill -= decoderBlockSize;
			}

			int space = resampleBuffer.length - bufferFill;
			if (bufferEnd < 0 || eof) {
				// underrun / past EOF, just append trailing zeroes
				int nb = eof ? space : Math.min(space, -2 * bufferEnd);
				for (int i = 0; i < nb; i++) {
					resampleBuffer[writeIndex] = 0;
					writeIndex = (writeIndex + 1) & 0xFFFF;
				}
				bufferEnd += nb >> 1;
				bufferFill += nb;
			} else {
				// decode and append frame in the middle of the track
				int samplesDecoded = decodeFrame(writeIndex);
				// Frames that lie before the current buffer end are decoded but not appended.
				if (!eof && framePos >= bufferEnd) {
					writeIndex = (writeIndex + samplesDecoded) & 0xFFFF;
					bufferEnd += frameSamples;
					bufferFill += samplesDecoded;
				}
			}
		}

		// return the offset in the buffer of the requested sample
		start -= bufferStart;
		start <<= 1;
		assert (start >= 0);
		return start + baseOffset;
	}

	/** decode one frame */
	private int decodeFrame(int writeIndex) throws IOException {
		if (eof)
			return 0;
		int prevFramePos = decodedSamples;
		try {
			bitstream.b();
		} catch (JavaLayerException e) {
			eof = true;
			return 0;
		}

		setWritePos(writeIndex);
		int synchSamples = bitstream.g();
		decodedSamples += synchSamples;
		try {
			decoder.a(bitstream);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (JavaLayerException e) {
			// an undecodable frame is skipped
		}

		int actualSamples = writePos - writeIndex;
		if (actualSamples < 0)
			actualSamples += resampleBuffer.length;

		bitstream.d();

		frameSamples = synchSamples;
		framePos = prevFramePos;

		return (frameSamples << 1);
	}

	public void close() {
		try {
			bitstream.a();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Mp3Stream(String path, int skipSamples, boolean resample)
			throws IOException {
		this.path = path;
		decoder = new Decoder(skipSamples, false);
		// A non-zero skipSamples selects stereoOut.
		stereoOut = skipSamples != 0;

		input = new SeekableFile(path);
		bitstream = new Bitstream(input);
		decoder.a(this, bitstream);
		monoOut = decoder.b() == 1;
		frameIndex = new SeekTable();

		// This constructor scans the whole file once to build the seek table.
		decodeAll();
		framePos = 0;
		initResampler(resample);
	}

	Mp3Stream(String path, int skipSamples, boolean resample, SeekTable table)
			throws IOException {
		this.path = path;
		decoder = new Decoder(skipSamples, false);
		stereoOut = skipSamples != 0;

		input = new SeekableFile(path);
		bitstream = new Bitstream(input);
		decoder.a(this, bitstream);
		frameIndex = table;
		monoOut = decoder.b() == 1;
		totalLength = frameIndex.totalSamples;
		framePos = 0;
		initResampler(resample);
	}

	Mp3Stream(EntryInfo t, int skipSamples, boolean resample, SeekTable table)
			throws IOException {
		this.path = t.describe();
		this.decoder = new Decoder(skipSamples, false);
		stereoOut = skipSamples != 0;
		
		if (t instanceof RemoteEntryInfo)
			input = new ChunkedSeekableInput(t.getResolvedSong());
		else
			input = new SeekableFile(path);
		bitstream = new Bitstream(input);
		decoder.a(this, bitstream);
		
		if (table == null){
			frameIndex = new SeekTable();
			decodeAll();
		} else {
			frameIndex = table;
		}

		monoOut = decoder.b() == 1;
		totalLength = frameIndex.totalSamples;

		framePos = 0;
		initResampler(resample);
	}

	/** Sample rate of this decoder */
	public int getSampleRate() {
		return decoder.a();
	}

	private void initResampler(boolean resample) {
		int sampleRate = decoder.a();
		// Resampling is used only when asked for and the rate is not 44100; otherwise both buffers
		// are the same array, and readSamples uses that test.
		boolean needResample = resample && (sampleRate != 44100);
		if (needResample) {
			resampleBuffer = new float[pcmBuffer.length];
			rateRatio = sampleRate / 44100.0f;
		} else {
			resampleBuffer = pcmBuffer;
		}
	}

	/** How many samples long is the stream at playback speed */
	public int getLength() {
		// The length is scaled by the inverse ratio when resampling; -1 means the length is
		// unknown.
		if (totalLength == -1 || resampleBuffer == pcmBuffer)
			return totalLength;
		else {
			return 1 + (int) (totalLength / rateRatio);
		}
	}

	/** Nr of original samples in this stream */
	public int getTotalSamples() {
		return totalLength;
	}

	public void readFloats(float[] tmp) {
		decoder.a(tmp);		
	}
}
