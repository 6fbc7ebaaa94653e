package org.elrotra.bpmdj.mixedit.events.worker.segments;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.events.worker.Evaluator;

class SegmentEvaluator extends Evaluator {

	private int startBand;
	private int bandCount;

	SegmentEvaluator(DefaultStrategy index) {
		// The band choice is fixed here from pipeline.stepC and is not read again.
		switch (index.pipeline.stepC) {
		case 1: // bandcount 1 start 2
			this.startBand = 2;
			this.bandCount = 1;
			break;
		case 2: // bandcount 1 start 1
			this.startBand = 1;
			this.bandCount = 1;
			break;
		case 3: // bandcount 1 start 0
			this.startBand = 0;
			this.bandCount = 1;
			break;
		default: // bandcount 3, start 0
			this.startBand = 0;
			this.bandCount = 3;
		}
	}

	public Features extractFeatures(AnalysisResult algoData) {
		//skip algorithms that aren't finished yet
		if (algoData == null)
			return null;
		if (!algoData.isValid())
			return null;

		Features features = new Features();
		float[][] bands = FeatureMap.decodeScaled(algoData.getBytes(), algoData.getFloats());  
		bands = selectBands(bands);
		// This is the base-2 log of the count: 8 gives 3, and 0 gives negative infinity.
		features.logLevel = (float) (Math.log(algoData.getCount()) / Math.log(2));
		features.bands = bands;
		// halfBands is built from the selected bands, so it holds as many bands as bands does.
		features.halfBands = interpolateBands(bands);
		return features;
	}

	/**
	 * Interpolates every selected band.
	 * 
	 * @param bands
	 * @return
	 */
	private float[][] interpolateBands(float[][] bands) {
		float[][] interpolated = new float[this.bandCount][];

		for (int band = 0; band < this.bandCount; band++)
			interpolated[band] = interpolate(bands[band]);

		return interpolated;
	}

	/**
	 * Spreads the first half of every level over the whole level, inserting the mean of
	 * two neighbouring values between them.
	 * 
	 * @param band
	 * @return
	 */
	private float[] interpolate(float[] band) {
		int offset = 0;
		float[] out = new float[127];
		for (int octave = 0; octave < 7; octave++) {
			// A level of length L reads its first L/2+1 values: level 0 reads 0..32 and fills
			// 0..63. Level 6 has length 1, so out[126] stays 0.
			int octaveLength = (FeatureMap.bandLength(octave)) / 2;
			for (int i = 0; i < octaveLength; i++) {
				float first = band[offset + i];
				float second = band[offset + i + 1];
				out[offset + i * 2] = first;
				out[offset + i * 2 + 1] = 0.5f * (first + second);
			}
			offset += 2 * octaveLength;
		}
		
		return out;
	}

	/**
	 * Keeps only the bands selected by the pipeline settings.
	 * 
	 * @param bands
	 * @return
	 */
	private float[][] selectBands(float[][] bands) {
		if (this.startBand == 0 && this.bandCount == 3)
			return bands;

		float[][] out = new float[this.bandCount][];
		// Only band references are copied; a stepC of 2 yields {bands[1]}.
		System.arraycopy(bands, this.startBand, out, 0, this.bandCount);
		return out;
	}

	@Override
	public Object evaluate(AnalysisResult result) {
		return extractFeatures(result);
	}
}
