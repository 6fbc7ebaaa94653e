package org.elrotra.bpmdj.mixedit.audio.streams;

import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;

/**
 * Two decks on one output: both sinks render mono, the first into the left side, the second (the
 * player's own) into the right, so one stereo device carries both.
 */
public class DualDeckStream extends PlayerStream
{
	AudioSink first;

	float[] second = new float[0];

	public DualDeckStream(JavaSoundPlayer player)
	{
		super(player, true);
	}

	public void connect(AudioSink first, AudioSink second)
	{
		this.first = first;
		connect(second);
	}

	@Override
	public int fillBlock(short[] block)
	{
		float[] in = samples(block.length);
		if (second.length != block.length)
		{
			second = new float[block.length];
		}
		int read = Math.min(first.readSamples(in, true), sink.readSamples(second, true));
		for (int i = 0; i + 1 < read; i += 2)
		{
			in[i + 1] = second[i];
		}
		write(in, block, read);
		return read;
	}
}
