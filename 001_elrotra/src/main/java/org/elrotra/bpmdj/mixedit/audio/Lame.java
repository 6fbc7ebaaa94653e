/*
 * Encodes PCM to MP3 through native LAME bindings. The constructor fills EncoderOptions with the
 * default VBR mode, VBR quality 0 and the given title and artist, then passes each option to the
 * native initialize. After that, encodeBuffer, flushBytes and closeEncoder forward to native
 * calls. The native methods are static, so none of them receives a reference to the instance.
 */
package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderOptions;
import org.elrotra.bpmdj.mixedit.audio.export.VbrMode;

/**
 * A wrapper for the native lame mp3 encoder.
 */
public class Lame extends EncoderBase
{
	public Lame(String title, String artist)
	{
		EncoderOptions opts = new EncoderOptions();
                opts.setVbrMode(VbrMode.VBR_DEFAULT);
                opts.setVbrQuality(0);
                opts.setTitle(title);
                opts.setArtist(artist);
		configure(opts);
	}
	
	private void configure(EncoderOptions opts)
	{
		// Channel and VBR modes become integer codes before they cross into native code.
		initialize(opts.sampleRate, opts.channels, opts.padding, opts.bitrate, opts.scale, channelModeCode(opts.channelMode), vbrModeCode(opts.vbrMode), opts.quality,opts.vbrQuality, opts.vbrBitrate, opts.vbrMinBitrate, opts.flags, opts.title, opts.artist, opts.album, opts.comment, opts.year);		
	}

	@Override
	public int encodeBuffer(short[] buf, int offset, int length, byte[] mp3buf)
	{
		// length counts interleaved shorts; halving it gives samples per channel for two channels,
		// e.g. 2304 shorts become 1152.
		return encodeBufferInterleaved(buf, offset, length / 2, mp3buf);
	}
	
	/**
	 * Initializes the native encoder with the given settings.
	 */
	private static native void initialize(int sampleRate, int channels, int padding,  int brate, float scale, int channelModeCode, int vbrModeCode, int quality, int lang_quality, int vbrBitrate, int vbrMinBitrate, int options, String title, String artist, String album, String comment, String year);
	
	private static native int encodeBufferInterleaved(short[] buf, int offset, int length, byte[] mp3buf);
	
	private static native int lameFlush(byte[] mp3buf);

	@Override
	public int flushBytes(byte[] b)
	{
		return lameFlush(b);
	}

	@Override
	public void closeEncoder()
	{
		lameClose();
	}
	
	private static native void lameClose();
}
