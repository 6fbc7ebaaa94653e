package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * This class takes an amplitude signal and tries to find the decays within
 * the envelope
 */
final class DecayEnvelope {
	private int peak=0;
	private final SegmentAccumulator loudness;
	private int[] envelope;
	private int envelopePointer=0;

	DecayEnvelope(float fps, int width){
		double segFrames = fps / 256.0F;
		int bpmsegs = 2 * (int) AudioMath.millisFor(AudioMath.bpmToPeriodMillis(45.0), segFrames);
		this.loudness = new SegmentAccumulator(bpmsegs);
		this.envelope=new int[width];
	}
	
	/**
	 * Feeds a buffer into the decay analyzer
	 * @param data
	 * @param buffer_end 
	 */
	public void feed(int[] data, int buffer_end){
		// Stops at whichever ends first, the buffer or the envelope, so input past the envelope
		// width is dropped without error.
		for (int f = 0 ; f < buffer_end && envelopePointer < envelope.length ; f++) {
			int cur = data[f];
			if (cur > peak) peak = cur;
			envelope[envelopePointer++] = peak;
			// Peak hold with a 10 percent decay per sample; integer division takes a peak of 9
			// down to 8, and any peak of 1 goes to 0.
			peak = peak * 9 / 10;
		}
	}
	
	/**
	 * Normalizes the envelope
	 * @return 
	 */
	public int[] normalize(){
        // Compute the 99th percentile of the envelope to use as a robust
        // reference ceiling. Then scale every sample against it and clamp to 255.
        int amplitude = envelope.length
        ;
        if(amplitude==0) return envelope;
        int[] sorted = java.util.Arrays.copyOf(envelope, amplitude);
        java.util.Arrays.sort(sorted);
        // For 100 samples this picks index 99, the largest, so small envelopes get little
        // robustness from the percentile.
        int percentileIndex = sorted.length * 99 / 100;
        int normalizationFactor = sorted[percentileIndex];
        if (normalizationFactor == 0) {
                // Guards the division below when at least 99 percent of the envelope is zero.
                normalizationFactor = 1; 
        }
        for (int i=0;i<amplitude;i++)
        {
                // Values above the percentile go over 255 and are clamped on the next line.
                int normalized = envelope[i] * 255 / normalizationFactor;
                if (normalized > 255) normalized = 255; 
                envelope[i]=normalized;
        }
				return envelope;
	}
	
	/**
	 * Feeds the envelope into the accumulator and returns its values
	 * @return 
	 */
	int [] drain(){
		for (int i : this.envelope) {
			this.loudness.add(i);
        }
		// Returns the accumulator's own array, not a copy.
		return this.loudness.values;
	}
	
	/**
	 * Detects decay patterns in the envelope and builds a simple decay detection function that peaks at decay events.
	 *
	 * The method here is as follows:
	 * <ol>
	 *
	 * <li>Filter the envelope with a band splitter tuned to the segment size.</li>
	 *
	 * <li>Apply a delta filter over 1/32 of a segment.</li>
	 *
	 * <li>Add the values one and two segments earlier.</li>
	 *
	 * <li>Remove negatives and rescale to 0..255.</li>
	 * </ol>
	 *
	 * @param seg_size The size of each segment
	 * @return
	 */
    int[] decayCurve(double seg_size) {
        int[] orig = new int[envelope.length];
        System.arraycopy(envelope, 0, orig, 0, envelope.length);
        int[] tmp = new int[envelope.length];
        int[] data = new int[envelope.length];

        SmoothingFilter filter = new SmoothingFilter(4.0 * (2.0 * Math.PI / seg_size));
        filter.filter(orig, 0, tmp, 0, data, 0, orig.length);

        // Delta span of 1/32 segment; a segment under 32 samples gives a span of 0.
        int slope_delta = (int) (seg_size / 32);
        org.elrotra.math.arrays.DeltaFilter.apply(data, slope_delta);

        // add the values one and two segments earlier
        int peak_delta1 = (int) (seg_size * 16 / 16);
        int peak_delta2 = (int) (seg_size * 32 / 16);
        // Runs backwards so each data[i - delta] read is still the unmodified value.
        for (int i = data.length - 1; i >= 0; i--) {
            int sub_sum1 = i - peak_delta1 >= 0 ? data[i - peak_delta1] : 0;
            int sub_sum2 = i - peak_delta2 >= 0 ? data[i - peak_delta2] : 0;
            data[i] += sub_sum1 + sub_sum2;
        }

        // Negatives are cut before rescaling, so only rising edges remain.
        for (int i = 0; i < data.length; i++) if (data[i] < 0) data[i] = 0;
        org.elrotra.a.b.Track.scale(data, 0xFF);
        return data;
    }
}
