// Stand-in for outside code that can't be had here: the frame decoder of the MP3 decoder API the
// program calls (javazoom.jl.decoder). It hands the decoding on to the served JLayer 1.0.1
// (relocated to relocated.javazoom.jl by stubs/jlayer) and passes the output on to the program's
// Obuffer. Written from the callers (decode.Mp3Stream, playback.TrackDecoder,
// b.update.AudioFormatChecker) and the Obuffer implementers: the mode is 0 for both channels, 1 for
// the left, 2 for the right and any other value for both mixed into one; with subbands set (as
// playback.TrackDecoder asks for analysis3.BeatAnalyzer, which reads each call's 32 values as the
// energies of the 32 bands), the Obuffer gets the 32 subband samples that go into each synthesis
// step instead of the 32 PCM samples that come out of it. The 32 equalizer bands (a(float[]), from
// decode.Mp3Stream.readFloats) are gains in dB over their whole range, multiplied into the subband
// samples (JLayer's own Equalizer would clip them to about +-6 dB).
package javazoom.jl.decoder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import relocated.javazoom.jl.decoder.DecoderException;
import relocated.javazoom.jl.decoder.Header;

public class Decoder {

	/** JLayer's PCM scale, given to the subband samples as well. */
	private static final float SCALE = 32700f;

	private final int mode;
	private final boolean subbands;
	private final Output output = new Output();
	private Obuffer target;
	private relocated.javazoom.jl.decoder.Decoder inner;
	/** The JLayer reader the inner decoder was made for (its Layer III part keeps it). */
	private relocated.javazoom.jl.decoder.Bitstream innerFrames;
	/** The factors of the 32 bands, which the synthesis filters keep and multiply the subband samples by. */
	private final float[] factors = new float[32];
	private int sampleRate, channels, frameChannels;

	public Decoder(int mode, boolean subbands) {
		this.mode = mode;
		this.subbands = subbands;
		Arrays.fill(factors, 1);
	}

	/**
	 * Sets the output and reads the first frame's header without consuming the frame.
	 *
	 * @throws IOException if the stream holds no MPEG audio frame
	 */
	public void a(Obuffer out, Bitstream stream) throws IOException {
		target = out;
		int start = stream.input.a();
		try {
			stream.b();
		} catch (JavaLayerException e) {
			throw new IOException("no MPEG audio frame in the stream", e);
		}
		sampleRate = stream.header.frequency();
		channels = stream.header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
		stream.d();
		stream.input.b(start);
	}

	/** Output sample rate. */
	public int a() {
		return sampleRate;
	}

	/** Output channels. */
	public int b() {
		return mode == 0 ? channels : 1;
	}

	/** Decodes the frame the bitstream has read into the Obuffer. */
	public void a(Bitstream stream) throws JavaLayerException {
		if (inner == null || innerFrames != stream.frames) {
			inner = new relocated.javazoom.jl.decoder.Decoder();
			inner.setOutputBuffer(output);
			innerFrames = stream.frames;
			output.filters[0] = output.filters[1] = null;
			// the synthesis filters are made now rather than at the first frame, and take the factors
			try {
				INITIALIZE.invoke(inner, stream.header);
				for (Field field : FILTERS) {
					Object filter = field.get(inner);
					if (filter != null)
						EQ.set(filter, factors);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		frameChannels = stream.header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
		try {
			inner.decodeFrame(stream.header, stream.frames);
		} catch (DecoderException e) {
			throw new InvalidFrame(e);
		}
	}

	/** Forgets the decoding state after a seek. */
	public void c() {
		inner = null;
	}

	/** Forgets the decoding state for a new start of the stream. */
	public void d() {
		inner = null;
	}

	/** Sets the 32 equalizer bands, each a gain in dB, from the next subband sample on. */
	public void a(float[] bands) {
		for (int i = 0; i < 32; i++)
			factors[i] = (float) Math.pow(10, bands[i] / 20);
	}

	/** Takes JLayer's output and passes it on as the mode asks. */
	private final class Output extends relocated.javazoom.jl.decoder.Obuffer {
		/** Left blocks waiting for their right blocks when mixing. */
		private final float[] held = new float[32 * 64];
		private int heldFirst, heldCount;
		private final float[] mixed = new float[32];
		private final float[] bands = new float[32];
		/** JLayer's synthesis filters per channel, whose input is the subband samples. */
		final Object[] filters = new Object[2];

		@Override
		public void appendSamples(int channel, float[] samples) {
			if (target == null)
				return;
			if (subbands)
				samples = subbandsOf(channel);
			if (mode == 0)
				target.a(channel, samples);
			else if (frameChannels == 1 || mode == 1 && channel == 0 || mode == 2 && channel == 1)
				target.a(0, samples);
			else if (mode != 1 && mode != 2)
				mix(channel, samples);
		}

		private void mix(int channel, float[] samples) {
			if (channel == 0) {
				System.arraycopy(samples, 0, held, (heldFirst + heldCount++) % 64 * 32, 32);
				return;
			}
			int from = heldFirst * 32;
			heldFirst = (heldFirst + 1) % 64;
			heldCount--;
			for (int i = 0; i < 32; i++)
				mixed[i] = (held[from + i] + samples[i]) * 0.5f;
			target.a(0, mixed);
		}

		private float[] subbandsOf(int channel) {
			try {
				if (filters[channel] == null)
					filters[channel] = FILTERS[channel].get(inner);
				float[] input = (float[]) SUBBANDS.get(filters[channel]);
				for (int i = 0; i < 32; i++)
					bands[i] = input[i] * SCALE;
				return bands;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void append(int channel, short value) {
		}

		@Override
		public void write_buffer(int value) {
		}

		@Override
		public void close() {
		}

		@Override
		public void clear_buffer() {
			heldFirst = heldCount = 0;
		}

		@Override
		public void set_stop_flag() {
		}
	}

	private static final Field[] FILTERS = new Field[2];
	private static final Field SUBBANDS, EQ;
	private static final Method INITIALIZE;
	static {
		try {
			FILTERS[0] = relocated.javazoom.jl.decoder.Decoder.class.getDeclaredField("filter1");
			FILTERS[1] = relocated.javazoom.jl.decoder.Decoder.class.getDeclaredField("filter2");
			SUBBANDS = Class.forName("relocated.javazoom.jl.decoder.SynthesisFilter").getDeclaredField("samples");
			EQ = SUBBANDS.getDeclaringClass().getDeclaredField("eq");
			INITIALIZE = relocated.javazoom.jl.decoder.Decoder.class.getDeclaredMethod("initialize", Header.class);
			FILTERS[0].setAccessible(true);
			FILTERS[1].setAccessible(true);
			SUBBANDS.setAccessible(true);
			EQ.setAccessible(true);
			INITIALIZE.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
