package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.beatgraph.NnVector;

/**
 * An analysis result vector that can check whether its data is complete
 */
public class AnalysisResult extends NnVector
{
	public boolean isValid()
	{
		// Complete only with 3 × 127 = 381 bytes and exactly 3 floats.
		return getBytes() != null
			&& getBytes().length == 3 * 127
			&& getFloats() != null
			&& getFloats().length == 3;
	}
}
