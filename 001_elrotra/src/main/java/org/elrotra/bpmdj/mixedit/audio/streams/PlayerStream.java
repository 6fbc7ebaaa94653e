package org.elrotra.bpmdj.mixedit.audio.streams;

import org.elrotra.bpmdj.mixedit.audio.BlockSource;
import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimedCursor;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimelineNode;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.audio.effects.Compressor;

/**
 * Feeds a player from an audio sink. The sink's float frames become 16-bit samples, limited by a
 * compressor while the player's normalizer is on, and the peaks of each block go into the output
 * timeline, where the player's level meter (its VolumeEnvelope) reads them.
 */
public class PlayerStream implements BlockSource
{
	final JavaSoundPlayer player;

	/**
	 * The sink renders one linked (mono) channel, into the left side of each frame
	 */
	final boolean recording;

	final Compressor compressor = new Compressor();

	TimedCursor output;

	AudioSink sink;

	float[] samples = new float[0];

	public PlayerStream(JavaSoundPlayer player, boolean recording)
	{
		this.player = player;
		this.recording = recording;
		compressor.level = 1.0;
	}

	public void setOutput(TimedCursor output)
	{
		this.output = output;
	}

	/**
	 * Reads the sink; the player plays threads through it (show).
	 */
	public void connect(AudioSink sink)
	{
		this.sink = sink;
		player.sink = sink;
	}

	@Override
	public int fillBlock(short[] block)
	{
		float[] in = samples(block.length);
		int read = sink.readSamples(in, recording);
		// a mono sink writes the left side only; both sides play it
		if (recording)
		{
			for (int i = 0; i + 1 < read; i += 2)
			{
				in[i + 1] = in[i];
			}
		}
		write(in, block, read);
		return read;
	}

	final float[] samples(int length)
	{
		if (samples.length != length)
		{
			samples = new float[length];
		}
		return samples;
	}

	/**
	 * Converts count interleaved floats to samples and stores the peak of each side in the current
	 * node of the output timeline (-1 when nothing was read).
	 */
	final void write(float[] in, short[] out, int count)
	{
		if (player.normalizer.enabled)
		{
			compressor.process(in, out, count);
		} else
		{
			for (int i = 0; i < count; i++)
			{
				float v = in[i];
				out[i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
			}
		}
		int left = -1;
		int right = -1;
		for (int i = 0; i + 1 < count; i += 2)
		{
			left = Math.max(left, Math.min(32767, Math.abs(out[i])));
			right = Math.max(right, Math.min(32767, Math.abs(out[i + 1])));
		}
		TimelineNode node = output.current;
		node.inPoint = left;
		node.outPoint = right;
	}
}
