package org.elrotra.bpmdj.mixedit.audio.render;

import org.elrotra.bpmdj.mixedit.decode.DecodeException;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

/**
 * Sinc-Interpolation
 */
final class SincInterpolator extends Interpolator {

	/**
	 * Factors used for the sinc interpolation
	 */
	private static FilterKernel kernel = FilterKernel.DEFAULT;

	SincInterpolator(AudioRenderer ren) {
		super(ren);
	}

	/**
	 * Resample interleaved stereo input into the output buffer with the filter kernel
	 */
	private void interpolateSinc(float[] sample, int sampleStart, double in,  double inputSamples, int start, int limit, int outputSamples) {

		// Input frames per output frame. Example: 441 in over 400 out gives 1.1025.
		double outIncr = (inputSamples) / (double) outputSamples;
		float[] buffer = renderer.outBuffer;
		int out = start % buffer.length;
		// Each output frame spans limit floats. The caller passes the gap plus 2, so a crossfade
		// side steps 4 floats.
		int maxPos = (start + outputSamples * limit) % buffer.length;
		limit -= 2; //the two written values already advance the position
		for(int i = out; i != maxPos;) {
			//Compute input-space position (a position of, say, 4.5 is center between 4 and 5
			int index = (int) in;
			assert (in - index >= 0 && in - index < 1);
			double low = in - index;
			// The fraction selects one of kernel.phases tables. The remainder becomes the
			// polynomial variable. Example: 3 phases and fraction 0.5 give phase 1 with low 0.5.
			double sampleIdx = low * kernel.phases;
			int phaseIndex = (int) sampleIdx;
			low = sampleIdx - phaseIndex;
			assert (low >= 0 && low < 1);
			int ind = kernel.phaseOffset(phaseIndex);
			
			double left = 0;
			double right = 0;
			
			double samplePos = index + kernel.center - kernel.width;

			// The source is interleaved stereo, so frame positions are doubled into float indices.
			int startPos = (int) (sampleStart + 2.0 * samplePos);
			
			// Keeps the start index non-negative before the modulo reads.
			startPos = wrapIndex(startPos, sample.length);
			// Two floats per tap. With the default kernel the taps span about 12 frames before the
			// position and 2 after.
			for(int j = 2 * kernel.width + startPos; j > startPos; --j) {
				double weight = kernel.coeffs[ind++];
				// Horner evaluation. The reordered table puts the highest-degree coefficient
				// first.
				for(int sub = kernel.depth -1; sub > 0; --sub) 
					weight = weight * low + kernel.coeffs[ind++];
				
				left += weight * sample[(j) % sample.length];
				right += weight * sample[(--j) % sample.length];
			}
			
			buffer[i++] = (float) left;
			buffer[i++] = (float) right;
			i = (i + limit) % buffer.length;
			in += outIncr;
		}
	}
	
    /**
     * Read the needed input range, with a margin on each side, and interpolate it
     */
    private void renderSegment(Mp3Stream fromTap, double inFrom, double inTo, 
    	int outFrom, int limit) throws DecodeException {

    	double inSize = inTo - inFrom;
    	// The 16-frame margin on each side covers the kernel's reach around the input span.
    	int tail = 16; //number of input samples to extract around the input subframe
    	int allocateSize = (int) (Math.ceil(inSize) + 2 * tail);
    	
    	//base is a postive index
    	int base = fromTap.readSamples((int) Math.floor(inFrom) - tail, allocateSize);
    	
    	//Fractional position
    	double from = inFrom - Math.floor(inFrom);
    	
    	// base + 2 * tail is the float index of frame floor(inFrom), and from is the fraction past
    	// it.
    	interpolateSinc(fromTap.pcmBuffer, base + 2 * tail, from, inSize, outFrom, limit, renderer.stepSize);
    }
    
    
    private int wrapIndex(int ds1, int length) {
        // Java % keeps the sign of the dividend. Example: -3 with length 8 gives 5.
        return ((ds1 % length) + length) % length;
    }

	@Override
	void render( Clip fromTap, int outFrom, int limit) throws DecodeException {
        double inFrom = fromTap.mapToSourceExact(renderer.position);
        double inTo = fromTap.mapToSourceExact(renderer.position + 1);
        // Adds 2 so the gap becomes a frame stride in floats.
        renderSegment(cacheEntry, inFrom, inTo, outFrom, limit + 2);
	}
	
	
	@Override
	public int getOrder() {
		return 2;
	}
	
}
