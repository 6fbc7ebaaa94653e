/*
 * Collects the fields for one SpeedSample. Each setter stores its value, marks it present and
 * returns the builder for chaining. build hands this builder to the SpeedSample constructor, which
 * reads the fields and flags directly.
 */
package org.elrotra.bpmdj.mixedit.changes;

public class SpeedSampleBuilder
{
	int atSample;
	boolean hasAtSample = false;

	double speedInFront;
	boolean hasSpeedInFront = false;

	double speedBehind;
	boolean hasSpeedBehind = false;

	SpeedSampleBuilder() {}

	public SpeedSampleBuilder setAtSample(int value)
	{
		this.atSample = value;
		hasAtSample = true;
		return this;
	}

	public SpeedSampleBuilder setSpeedInFront(double value)
	{
		this.speedInFront = value;
		hasSpeedInFront = true;
		return this;
	}

	public SpeedSampleBuilder setSpeedBehind(double value)
	{
		this.speedBehind = value;
		hasSpeedBehind = true;
		return this;
	}

	public SpeedSample build()
	{
		return new SpeedSample(this);
	}
}
