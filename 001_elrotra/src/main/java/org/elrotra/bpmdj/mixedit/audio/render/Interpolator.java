package org.elrotra.bpmdj.mixedit.audio.render;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.decode.DecodeException;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

/**
 * Renders the decoded stream of one clip into the renderer's output buffer
 */
abstract class Interpolator {
	/**
	 * Decoded stream of the bound clip
	 */
	Mp3Stream cacheEntry;
	/**
	 * Left set by unbind, so the renderer can match a spare to the clip it last served.
	 */
	protected Clip segment;
	final AudioRenderer renderer;
	/**
	 * What equalize hands the decoder
	 */
	private final float[] levels = new float[32];

	Interpolator(AudioRenderer ren) {
		this.renderer = ren;
	}
	
	
	/**
	 * Attach a clip and its decoded stream
	 */
	public void bind(Clip c, Mp3Stream e) {
		segment = c;
		cacheEntry = e;
		// Aligns the stream's write position with the clip buffer.
		e.setWritePos(c.buffer.writePos);
		equalize();
	}

	/**
	 * The clip's equalizer reaches the decoder of its stream: each of the 32 bands in dB, raised by
	 * the clip's gain
	 */
	void equalize() {
		for (int i = 0; i < 32; i++)
			levels[i] = segment.buffer.bands[i] + segment.buffer.gain;
		cacheEntry.readFloats(levels);
	}

	/**
	 * release underlying cache stream since we haven't any reference anymore and it will be scrapped
	 * @return true if we actually released the reference
	 */
	public boolean release(Mp3Stream e) {
		// Compared by identity. The stream is not handed back to the cache, because it is being
		// discarded.
		if(cacheEntry == e) {
			cacheEntry = null;
			return true;
		}
		return false;
	}
	
	/**
	 * We want to unbind, we are done with this renderer
	 */
	public void unbind() {
		// cacheEntry can already be null after release().
		AppContext.mp3Cache.cacheDecoder(cacheEntry);
        this.cacheEntry = null;
	}

	/**
	 * When destroying
	 */
	public void flush() { }

	/**
	 * Write into the output buffer
	 * @param clip
	 * @throws DecodeException
	 * @param extra additional gap between written frames in the output buffer
	 */
	abstract void render(Clip clip, int start, int extra) throws DecodeException;
	
	/**
	 * Compared with the clip's revision to decide whether this interpolator can be reused.
	 */
	public abstract int getOrder();

}
