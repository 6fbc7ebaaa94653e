package org.elrotra.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card on machines without one: lists one mixer whose 44.1 kHz 16-bit stereo
 * SourceDataLine takes the bytes at the pace of real time and discards them (see NullMixer).
 * Registered through META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
public class NullMixerProvider extends MixerProvider
{
	private static final NullMixer MIXER = new NullMixer();

	@Override
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { NullMixer.INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		if (info == null || info.equals(NullMixer.INFO)) return MIXER;
		throw new IllegalArgumentException("unknown mixer " + info);
	}
}
