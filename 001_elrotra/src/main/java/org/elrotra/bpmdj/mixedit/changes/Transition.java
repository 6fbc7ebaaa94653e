/*
 * Represents a crossfade between two songs and converts it to and from two stored forms. Inherited
 * fields are reused under other names: position and length hold the first song's index and samples
 * per measure, fromTrack and toTrack hold the same for the second song, type and fromCue hold the
 * start samples, gain holds the duration in measures, group holds the entry order and mode holds
 * the transition type. loadFromSettings and writeTo use the old format, where the songs live in a
 * MixEntry pair, while loadFromMessage and toMessage use TransitionMessage with the song ids
 * inline.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;
import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.bpmdj.mixedit.b.update.LayoutHelper;
import org.elrotra.wire.Copyable;

public class Transition extends org.elrotra.bpmdj.mixedit.beatgraph.MixTransition {

	/**
	 * Creates a new update for the given mix
	 */
	public static Transition createFor(Song mix) {
		// Ties the acquired instance to the song and then applies the defaults of finishUpdate.
		Transition mu = acquire();
		mu.setMarker(mix);
		mu.finishUpdate();
		return mu;
	}

	public void clampToRange() {
		// Adjusts no value; it only marks the marker song changed.
		getMarker().markChanged();
	}
	
	/**
	 * Defaults are start octaves 3, stop octaves 10 (as writeTo maps them), both bends 0.5 and
	 * pair (1, 1), which is mode 65537.
	 */
	public void finishUpdate() {
		setFadeOut(3);
		setFadeIn(3);
		setCrossfade(10);
		setBpm(10);

		setEndTime(0.5f);
		setStartTime(0.5f);
		setPair(1,1);
	}
	
	public void setPair(int a, int b) {
		// Puts a in the upper 16 bits and b in the lower ones, so (1, 1) gives 65536 + 1 = 65537;
		// a b above 65535 spills into a's bits.
		setMode(a << 16 | b);
	}
	
	/**
	 * Old format: the songs and tempos come from the entries, and group takes a1's order so that
	 * matches ties the transition to that entry pair.
	 */
	void loadFromSettings(MixTransition update, MixEntry a1, MixEntry a2) {
		setPosition(a1.getBeat());
		setLength(a1.getMode());
		setFromTrack(a2.getBeat());
		setToTrack(a2.getMode());

		setType(update.getBeforeStartSamples());
		setFromCue(update.getAfterStartSamples());
		setGain(update.getTransitionDurationMeasures());
		setGroup(a1.getOrder());
		setPitch(update.isSplit() ? 1 : 0);
		setPriority(update.getPartials() ? 1 : 0);
		setFadeOut(update.getStartOctPrev());
		setFadeIn(update.getStartOctNext());
		setCrossfade(update.getStopOctPrev());
		setBpm(update.getStopOctNext());
		setEndTime(update.getBendPrev());
		setStartTime(update.getBendNext());
		setMode(update.getTransitionType());
		
		// Layout runs after mode and the octave fields are set and before the effect and volume.
		LayoutHelper.applyLayout(this);
		
		setEffect(MixFileIo.toMessage(update.getTransitionEnvelope()));
		if (update.hasPriority()) {
			setVolume(update.getPriority());
		} else {
			// by default a transition is full on
			setVolume(1);
		}
	}
	
	/**
	 * New format: both songs are resolved from their ids, and group -1 means there is no entry
	 * order, which belongsTo requires.
	 */
	void loadFromMessage(TransitionMessage ut) {
		
		SongMarker2 from = ut.getBefore();
		setPosition(resolveIndex(from));
		setLength(from.getSamplesPerMeasure());
		
		setType(from.getStartSamples());
		setFadeOut(from.getStartOct());
		setCrossfade(from.getStopOct());
		setEndTime(from.getBend());

		// after
		SongMarker2 to = ut.getAfter();
		setFromTrack(resolveIndex(to));
		setToTrack(to.getSamplesPerMeasure());
		
		setFromCue(to.getStartSamples());
		setFadeIn(to.getStartOct());
		setBpm(to.getStopOct());
		setStartTime(to.getBend());

		// center
		setGain(ut.getTransitionDurationMeasures());
		setGroup(-1); // no old transition
		setPitch(ut.isSplit() ? 1 : 0);
		setPriority(ut.isPartials() ? 1 : 0);
		
		setMode(ut.getTransitionType());
		LayoutHelper.applyLayout(this);
		
		setEffect(MixFileIo.toMessage(ut.getTransitionEnvelope()));
		if (ut.hasPriorityValue()) {
			setVolume(ut.getPriority());
		} else {
			// by default a transition is full on
			setVolume(1);
		}
	}
	
	private int resolveIndex(SongMarker2 mark) {
		EditorContext ec = EditorContext.primary;
		Gadget gid = new Gadget(mark.getSongGid1(), mark.getSongGid2(),
				mark.getSongGid3(), mark.getSongGid4());
		return ec.cueLocator.indexOf(gid);
	}

	/**
	 * Copies the crossfade settings only; songs, tempos and group stay as they are, and the effect
	 * goes through cloneRef.
	 */
	public void copyFrom(Transition cState) {
		setType(cState.getType());
		setFromCue(cState.getFromCue());
		setStartTime(cState.getStartTime());
		setEndTime(cState.getEndTime());
		setPitch(cState.getPitch());
		setPriority(cState.getPriority());
		setFadeOut(cState.getFadeOut());
		setCrossfade(cState.getCrossfade());
		setFadeIn(cState.getFadeIn());
		setBpm(cState.getBpm());
		setGain(cState.getGain());
		setMode(cState.getMode());
		setEffect((IndexArrays) cloneRef((Copyable) cState.getEffect()));
		setVolume(cState.getVolume());
	}

	/**
	 * Counterpart of loadFromSettings: the song ids and tempos are left to the entries, and the
	 * effect is written only when present.
	 */
	MixTransition writeTo(MixTransitionBuilder result) {
		result.setBeforeStartSamples(getType());
		result.setAfterStartSamples(getFromCue());
		result.setTransitionDurationMeasures(getGain());
		result.setTransitionType(getMode());
		
		result.setStartOctPrev(getFadeOut());
		result.setStartOctNext(getFadeIn());
		result.setStopOctPrev(getCrossfade());
		result.setStopOctNext(getBpm());
		result.setBendPrev(getEndTime());
		result.setBendNext(getStartTime());

		result.setSplit(getPitch() != 0);
		result.setPartials(getPriority() != 0);
		result.setPriority(getVolume());
		if (getEffect() != null) {
			result.setTransitionEnvelope(MixFileIo.fromMessage(getEffect()));
		}
		return result.build();
	}

	private void fillPoint(int tSongId, SongMarkerBuilder point) {
		Gadget gid = CueFactory.createGadget(tSongId);
		point.setSongGid1(gid.x1);
		point.setSongGid2(gid.y1);
		point.setSongGid3(gid.x2);
		point.setSongGid4(gid.y2);
	}

	/**
	 * Counterpart of loadFromMessage. The builder's start, end, gain, count, looped, muted, ratio
	 * and listener become before, after, duration, type, split, partials, priority and envelope in
	 * TransitionMessage; group is not stored.
	 */
	TransitionMessage toMessage() {
		ConfigBuilder result = TransitionMessage.newBuilder();
		SongMarkerBuilder before = SongMarker2.newBuilder();
		fillPoint(getPosition(), before);
		before.setStartSamples(getType());
		before.setSamplesPerMeasure(getLength());
		before.setStartOct(getFadeOut());
		before.setStopOct(getCrossfade());
		before.setBend(getEndTime());
		result.setStart(before.build());

		SongMarkerBuilder after = SongMarker2.newBuilder();
		fillPoint(getFromTrack(), after);
		after.setStartSamples(getFromCue());
		after.setSamplesPerMeasure(getToTrack());
		after.setStartOct(getFadeIn());
		after.setStopOct(getBpm());
		after.setBend(getStartTime());
		result.setEnd(after.build());

		result.setGain(getGain());
		result.setCount(getMode());

		result.setLooped(getPitch() != 0);
		result.setMuted(getPriority() != 0);
		result.setRatio(getVolume());
		
		if (getEffect() != null) {
			result.setListener(MixFileIo.fromMessage(getEffect()));
		}
		return result.build();
	}

	/**
	 * Clears the fades and lengths an old-style layout sets
	 */
	public void clearLayout() {
		setFadeOut(0);
		setFadeIn(0);
		setCrossfade(0);
		setBpm(0);
	}

	public void set(int a0, int b0, float u0) {
		setType(a0);
		setFromCue(b0);
		setGain(u0);
	}

	public void shiftStart(int da0) {
		setType(getType() + da0);
	}

	public void extendDuration(float du0) {
		setGain(getGain() + du0);
	}

	/**
	 * Moves the second song's start sample (fromCue), not the first song's index.
	 */
	public void shiftPosition(int da0) {
		setFromCue(getFromCue() + da0);
	}

	/**
	 * True only when group equals mode1's order and both songs and tempos match; a transition with
	 * group -1 matches only an entry whose order is -1.
	 */
	public boolean matches(MixEntry mode1, MixEntry mode2) {
		if (getGroup() != mode1.getOrder()) {
			return false;
		}
		if (mode1.getBeat() != getPosition()) {
			return false;
		}
		if (mode2.getBeat() != getFromTrack()) {
			return false;
		}
		if (mode1.getMode() != getLength()) {
			return false;
		}
		if (mode2.getMode() != getToTrack()) {
			return false;
		}
		return true;
	}

	/**
	 * The length of the crossfade in samples: its measures times the samples per measure
	 */
	public int getDuration() {
		// For example, gain 2.5 measures and length 88200 samples give 220500; the cast truncates
		// toward zero.
		return (int) (getGain() * getLength());
	}

	/**
	 * Sets the length of the crossfade in samples, as measures of the first song's tempo
	 */
	public void setDuration(int samples) {
		// Inverse of getDuration: 220500 samples at length 88200 gives 2.5 measures, and a zero
		// length yields an infinite or NaN gain from float division.
		setGain((float) samples / getLength());
	}

	/**
	 * The tempo of the first song, in samples per measure
	 */
	public int getTempo() {
		return getLength();
	}

	public void resetOffset() {
		setGroup(-1);
	}

	/**
	 * True when the marker index is this song's index and the transition has no entry order.
	 */
	public boolean belongsTo(Song cMix) {
		return getMarkerIndex() == cMix.index && getGroup() == -1;
	}

}
