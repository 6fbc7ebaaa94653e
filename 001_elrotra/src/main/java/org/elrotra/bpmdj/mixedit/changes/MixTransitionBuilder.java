/*
 * Collects the values for a MixTransition one setter at a time and hands them over in build(); the
 * MixTransition constructor then checks that songGid1 to songGid4, samplesPerMeasure,
 * beforeStartSamples, afterStartSamples and transitionDurationMeasures were each set. Each scalar
 * setter stores its value, raises the matching has-flag and returns this, so calls can be chained.
 * Calling a setter again overwrites the value, and no method lowers a flag. eq and cues are
 * Vectors that grow through addEq and addCue. Fields are package-private so that the MixTransition
 * constructor and MixTransition.parseField can reach them and the setters directly.
 */
package org.elrotra.bpmdj.mixedit.changes;

import java.util.Vector;

public class MixTransitionBuilder {
	long songGid1;

	/**
	 * Package-private; callers outside this package get a builder from MixTransition.newBuilder().
	 */
	MixTransitionBuilder() {
	}

	/**
	 * Required: build() throws unless this, and the other seven required setters, were called at
	 * least once.
	 */
	public MixTransitionBuilder setSongGid1(final long value) {
		{
			this.songGid1 = value;
			this.hasSongGid1 = true;
		}
		return this;
	}

	boolean hasSongGid1 = false;
	long songGid2;

	public MixTransitionBuilder setSongGid2(final long value) {
		{
			this.songGid2 = value;
			this.hasSongGid2 = true;
		}
		return this;
	}

	boolean hasSongGid2 = false;
	long songGid3;

	public MixTransitionBuilder setSongGid3(final long value) {
		{
			this.songGid3 = value;
			this.hasSongGid3 = true;
		}
		return this;
	}

	boolean hasSongGid3 = false;
	long songGid4;

	public MixTransitionBuilder setSongGid4(final long value) {
		{
			this.songGid4 = value;
			this.hasSongGid4 = true;
		}
		return this;
	}

	boolean hasSongGid4 = false;
	String lastSeenMp3;

	/**
	 * A null value is stored and still marks the field as present, so toString then prints
	 * "lastSeenMp3 = null".
	 */
	public MixTransitionBuilder setLastSeenMp3(final String value) {
		{
			this.lastSeenMp3 = value;
			this.hasLastSeenMp3 = true;
		}
		return this;
	}

	boolean hasLastSeenMp3 = false;
	int samplesPerMeasure;

	public MixTransitionBuilder setSamplesPerMeasure(final int value) {
		{
			this.samplesPerMeasure = value;
			this.hasSamplesPerMeasure = true;
		}
		return this;
	}

	boolean hasSamplesPerMeasure = false;
	int flags;

	public MixTransitionBuilder setFlags(final int value) {
		{
			this.flags = value;
			this.hasFlags = true;
		}
		return this;
	}

	boolean hasFlags = false;
	PlaylistMessage envelopes;

	/**
	 * The value must not be null, because b() and a(output) call envelopes.b() whenever
	 * hasEnvelopes is true.
	 */
	public MixTransitionBuilder setEnvelopes(final PlaylistMessage value) {
		{
			this.envelopes = value;
			this.hasEnvelopes = true;
		}
		return this;
	}

	boolean hasEnvelopes = false;
	/**
	 * Starts empty, so a built message has a non-null eq unless setEq(null) was called.
	 */
	Vector eq = new Vector();
	private boolean eqSet = false;

	/**
	 * Keeps the caller's Vector itself, so the caller, later addEq calls and any built message all
	 * share one list. Passing null makes a later addEq throw a NullPointerException.
	 */
	public MixTransitionBuilder setEq(final Vector value) {
		{
			if (!this.eqSet) {
				this.eqSet = true;
			}
			this.eq = value;
		}
		return this;
	}

	public MixTransitionBuilder addEq(final float value) {
		{
			if (!this.eqSet) {
				this.eqSet = true;
			}
			// Boxes each float as a Float; because the Vector is untyped, elements supplied
			// through setEq can be of any type.
			this.eq.addElement(new Float(value));
		}
		return this;
	}

	float replayGain;

	public MixTransitionBuilder setReplayGain(final float value) {
		{
			this.replayGain = value;
			this.hasReplayGain = true;
		}
		return this;
	}

	boolean hasReplayGain = false;
	int beforeStartSamples;

	public MixTransitionBuilder setBeforeStartSamples(final int value) {
		{
			this.beforeStartSamples = value;
			this.hasBeforeStartSamples = true;
		}
		return this;
	}

	boolean hasBeforeStartSamples = false;
	int afterStartSamples;

	public MixTransitionBuilder setAfterStartSamples(final int value) {
		{
			this.afterStartSamples = value;
			this.hasAfterStartSamples = true;
		}
		return this;
	}

	boolean hasAfterStartSamples = false;
	float transitionDurationMeasures;

	public MixTransitionBuilder setTransitionDurationMeasures(
			final float value) {
		{
			this.transitionDurationMeasures = value;
			this.hasTransitionDurationMeasures = true;
		}
		return this;
	}

	boolean hasTransitionDurationMeasures = false;
	int transitionType;

	public MixTransitionBuilder setTransitionType(final int value) {
		{
			this.transitionType = value;
			this.hasTransitionType = true;
		}
		return this;
	}

	boolean hasTransitionType = false;
	double startOctPrev;

	public MixTransitionBuilder setStartOctPrev(final double value) {
		{
			this.startOctPrev = value;
			this.hasStartOctPrev = true;
		}
		return this;
	}

	boolean hasStartOctPrev = false;
	double startOctNext;

	public MixTransitionBuilder setStartOctNext(final double value) {
		{
			this.startOctNext = value;
			this.hasStartOctNext = true;
		}
		return this;
	}

	boolean hasStartOctNext = false;
	double stopOctPrev;

	public MixTransitionBuilder setStopOctPrev(final double value) {
		{
			this.stopOctPrev = value;
			this.hasStopOctPrev = true;
		}
		return this;
	}

	boolean hasStopOctPrev = false;
	double stopOctNext;

	public MixTransitionBuilder setStopOctNext(final double value) {
		{
			this.stopOctNext = value;
			this.hasStopOctNext = true;
		}
		return this;
	}

	boolean hasStopOctNext = false;
	double bendPrev;

	public MixTransitionBuilder setBendPrev(final double value) {
		{
			this.bendPrev = value;
			this.hasBendPrev = true;
		}
		return this;
	}

	boolean hasBendPrev = false;
	double bendNext;

	public MixTransitionBuilder setBendNext(final double value) {
		{
			this.bendNext = value;
			this.hasBendNext = true;
		}
		return this;
	}

	boolean hasBendNext = false;
	int colorTableIdx;

	public MixTransitionBuilder setColorTableIdx(final int value) {
		{
			this.colorTableIdx = value;
			this.hasColorTableIdx = true;
		}
		return this;
	}

	boolean hasColorTableIdx = false;
	/**
	 * Shared by reference with each MixTransition built from this builder, so cues added after
	 * build() also show up in that message.
	 */
	Vector cues = new Vector();
	private boolean cuesSet = false;

	/**
	 * No method replaces cues; each call appends one element.
	 */
	public MixTransitionBuilder addCue(final SpeedSample value) {
		{
			if (!this.cuesSet) {
				this.cuesSet = true;
			}
			this.cues.addElement(value);
		}
		return this;
	}

	boolean split;

	public MixTransitionBuilder setSplit(final boolean value) {
		{
			this.split = value;
			this.hasSplit = true;
		}
		return this;
	}

	boolean hasSplit = false;
	boolean partials;

	public MixTransitionBuilder setPartials(final boolean value) {
		{
			this.partials = value;
			this.hasPartials = true;
		}
		return this;
	}

	boolean hasPartials = false;
	TimeSeries transitionEnvelope;

	public MixTransitionBuilder setTransitionEnvelope(
			final TimeSeries value) {
		{
			this.transitionEnvelope = value;
			this.hasTransitionEnvelope = true;
		}
		return this;
	}

	boolean hasTransitionEnvelope = false;
	int timeStretcher;

	public MixTransitionBuilder setTimeStretcher(final int value) {
		{
			this.timeStretcher = value;
			this.hasTimeStretcher = true;
		}
		return this;
	}

	boolean hasTimeStretcher = false;
	double priority;

	public MixTransitionBuilder setPriority(final double value) {
		{
			this.priority = value;
			this.hasPriority = true;
		}
		return this;
	}

	boolean hasPriority = false;

	/**
	 * Validation happens in the MixTransition constructor. A builder that is missing a required
	 * value throws there, and it can be completed and built again.
	 */
	public MixTransition build() {
		return new MixTransition(this);
	}
}
