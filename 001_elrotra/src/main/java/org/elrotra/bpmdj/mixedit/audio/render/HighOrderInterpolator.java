package org.elrotra.bpmdj.mixedit.audio.render;

import org.elrotra.bpmdj.mixedit.decode.DecodeException;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

/**
 * Lagrange interpolation through order + 1 neighbouring frames (clip revisions 3 and 4, used while
 * the resolver is enabled). A mono renderer copies the left value to the right.
 */
final class HighOrderInterpolator extends Interpolator {

	private final boolean stereo;
	private final int order;

	HighOrderInterpolator(AudioRenderer ren, boolean stereo, int order) {
		super(ren);
		this.stereo = stereo;
		this.order = order;
	}

	@Override
	void render(Clip clip, int start, int extra) throws DecodeException {
		double inFrom = clip.mapToSourceExact(renderer.position);
		double inTo = clip.mapToSourceExact(renderer.position + 1);
		int before = order / 2;
		int first = (int) Math.floor(inFrom) - before;
		int count = (int) Math.ceil(inTo - inFrom) + order + 2;
		int base = cacheEntry.readSamples(first, count);
		float[] pcm = cacheEntry.pcmBuffer;
		float[] buffer = renderer.outBuffer;
		double step = (inTo - inFrom) / renderer.stepSize;
		int out = start % buffer.length;
		for (int n = 0; n < renderer.stepSize; n++) {
			double in = inFrom + n * step;
			int index = (int) Math.floor(in);
			// x is the position relative to the first tap
			double x = in - index + before;
			int tap = base + 2 * (index - before - first);
			double left = 0, right = 0;
			for (int j = 0; j <= order; j++) {
				double weight = 1;
				for (int k = 0; k <= order; k++) {
					if (k != j) weight *= (x - k) / (j - k);
				}
				int at = Math.floorMod(tap + 2 * j, pcm.length);
				left += weight * pcm[at];
				right += weight * pcm[(at + 1) % pcm.length];
			}
			buffer[out] = (float) left;
			buffer[(out + 1) % buffer.length] = (float) (stereo ? right : left);
			out = (out + 2 + extra) % buffer.length;
		}
	}

	@Override
	public int getOrder() {
		return order;
	}
}
