/*
 * Settings holder for an MP3 encode, with defaults: 44100 Hz, 2 channels, 128 kbit/s, quality 5
 * and VBR off. Only the title, artist, VBR mode and VBR quality have setters; each returns this so
 * that calls can be chained.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

public class EncoderOptions {
	public String title = null;

	public String artist = null;

	public String album = null;

	public String year = null;

	public String comment = null;

	public int sampleRate = 44100;

	public int padding = 0;

	public int channels = 2;

	public int bitrate = 128;

	public float scale = 1.0F;

	public int quality = 5;

	public ChannelMode channelMode = ChannelMode.DEFAULT;

	public VbrMode vbrMode = VbrMode.VBR_OFF;

	public int vbrQuality = 5;

	public int vbrBitrate = 128;

	public int vbrMinBitrate = 0;

	public int flags = 0;

	public EncoderOptions setTitle(String title) {
		this.title = title;
		return this;
	}

	public EncoderOptions setArtist(String artist) {
		this.artist = artist;
		return this;
	}

	public EncoderOptions setVbrMode(VbrMode mode) {
		this.vbrMode = mode;
		return this;
	}

	public EncoderOptions setVbrQuality(int quality) {
		this.vbrQuality = quality;
		return this;
	}
}
