package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;

/**
 * MP3 export support (AppContext.mp3Support): loads the native side of Lame (liblamejni, built by
 * stubs/lame) and makes the encoders. MP3 is available only when the library loaded.
 */
public class Mp3Support {
	public final boolean available;

	public Mp3Support() {
		boolean loaded;
		try {
			System.loadLibrary("lamejni");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			loaded = false;
		}
		available = loaded;
	}

	/**
	 * A variable bitrate encoder that tags the file with the given title and artist.
	 */
	public EncoderBase createEncoder(String title, String artist) {
		return new Lame(title, artist);
	}
}
