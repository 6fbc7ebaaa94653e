/*
 * Represents one song entry in a mix and converts it to and from the stored MixTransition message.
 * It reuses inherited fields: the level keeps a flag in bit 0 and a random mode above it, the
 * start keeps the channel, and the beat keeps the song index. loadFrom resolves the song's
 * four-part global id through the primary editor context and fills the fields, while toMessage
 * turns the index back into the id and writes them out. Effects attached to the entry come from
 * the Extent registry.
 */
package org.elrotra.bpmdj.mixedit.changes;

import java.util.Iterator;
import java.util.Vector;

import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.query.Extent;
import org.elrotra.bpmdj.mixedit.beatgraph.MixCues;
import org.elrotra.bpmdj.mixedit.beatgraph.MixSongBase;
import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;

public class MixEntry extends MixSongBase {

	/**
	 * Sets or clears the flag bit of this entry
	 * @param flagged 
	 */
	public void setFlagged(boolean flagged) {
		// Bit 0 of the level is the flag, and OR-ing it in keeps the random mode bits, so level 6
		// becomes 7.
		if (flagged) {
			setLevel(getLevel() | 0x01);
		} else {
			// Masking with ~1 clears only bit 0, so level 7 becomes 6.
			setLevel(getLevel() & ~0x01);
		}
	}
	
	/**
	 * True when bit 0 of the level is set, the same bit setFlagged writes; level 5 gives true and
	 * level 4 gives false.
	 */
	public boolean notifyDirty() {
		return (getLevel() & 0x01) != 0;
	}

	/**
	 * The render channel of the entry (0 follows the session); stored as the start, which the
	 * undo snapshot hands to Clip.setChannel
	 */
	public int getChannel() {
		return getStart();
	}

	public void setChannel(int channel) {
		setStart(channel);
	}

	/**
	 * The random mode (a positive mode is the seed itself) lives in the level bits above the flag
	 * bit, which setFlagged leaves alone
	 */
	public int getRandomMode() {
		// The arithmetic shift drops the flag bit and keeps the sign, so level 7 gives mode 3 and
		// level -2 gives mode -1.
		return getLevel() >> 1;
	}

	public void setRandomMode(int mode) {
		// Shifts the mode past bit 0 and keeps the current flag, so mode 3 with the flag set gives
		// 6 | 1 = 7.
		setLevel(mode << 1 | (getLevel() & 0x01));
	}

	public static MixEntry createFor(Song mix) {
		MixEntry result = create();
		result.compareIndex(mix);
		return result;
	}

	/**
	 * Fills this entry from a stored transition, with idx as its order; when the color index, file
	 * name, replay gain or a 32-value eq is absent from the message, the current value stays in
	 * place.
	 */
	public void loadFrom(MixTransition transition, int idx) {
		EditorContext ec = EditorContext.primary;
		Gadget gid = new Gadget(transition.getSongGid1(), transition.getSongGid2(),
				transition.getSongGid3(), transition.getSongGid4());
		int songIdx = ec.cueLocator.indexOf(gid);
		setBeat(songIdx);
		setMode(transition.getSamplesPerMeasure());
		setLevel(transition.getFlags());
		// Clamps right after the mode is read, so an out-of-range stored mode never stays on the
		// entry.
		clampToRange();
		setOrder(idx);
		applySettings(transition.getEnvelopes());
		setLength(transition.getTimeStretcher());
		if (transition.hasColorTableIdx()) {
			setStart(transition.getColorTableIdx());
		}
		if (transition.hasLastSeenMp3()) {
			setLabel(transition.getLastSeenMp3());
		}
		Vector svEq = transition.getEq();
		// Only an eq of exactly 16 * 2 = 32 values is taken; a null or other-sized vector keeps
		// the current envelope, and each element must be a Float or the cast throws.
		if (svEq != null && svEq.size() == 16 * 2) {
			float[] eq = new float[16 * 2];
			for (int i = 0; i < 16 * 2; i++) {
				eq[i] = ((Float) svEq.get(i)).floatValue();
			}
			setEnvelope(eq);
		}
		if (transition.hasReplayGain()) {
			setVolume(transition.getReplayGain());
		}
		Vector cuesIn = transition.getCues();
		if (cuesIn != null){
			// Each stored cue is passed to Extent.createFrom together with this entry.
			for (Iterator it = cuesIn.iterator(); it.hasNext(); ){
				SpeedSample tCue = (SpeedSample) it.next();
				Extent.createFrom(this, tCue);
			}
		}
	}
	
	/**
	 * toMessage writes each of these effects as a cue, and detach detaches each of them.
	 */
	public Extent[] getEffects(){
		return Extent.registry.findExtents(this);
	}
	
	/**
	 * Detaches every effect first and then removes the entry itself from the registry.
	 */
	public void detach(){
		Extent[] effects = getEffects();
		for (Extent effect : effects) {
			effect.detach();
		}
		registry.destroy(this);
	}

	@Override
	public void markDirty() {
		// Besides the inherited marking, flags the song returned by getTempoSource as changed.
		super.markDirty();
		getTempoSource().markChanged();
	}
	
	/**
	 * Null envelopes set the cues to null; otherwise loop, start and end come from volumes, filter
	 * type and pad, and the count is set only when the message has a version.
	 */
	private void applySettings(PlaylistMessage env) {
		MixCues settings = null;
		if (env != null) {
			settings = new MixCues();
			settings.setLoop(MixFileIo.toMessage(env.getVolumes()));
			settings.setStart(MixFileIo.toMessage(env.getFilterType()));
			settings.setEnd(MixFileIo.toMessage(env.getPad()));
			if (env.hasVersionField()) {
				settings.setCount(env.getVersion());
			}
		}
		setCues(settings);
	}

	/**
	 * Inverse of applySettings: returns null when there are no cues, adds each part only when its
	 * conversion is non-null, and always stamps version 1.
	 */
	private PlaylistMessage buildSettings() {
		if (getCues() == null) {
			return null;
		}
		PlaylistMessageBuilder eb = PlaylistMessage.newBuilder();
		TimeSeries tl = MixFileIo.fromMessage(getCues().loop);
		if (tl != null) {
			eb.setVolumes(tl);
		}
		tl = MixFileIo.fromMessage(getCues().start);
		if (tl != null) {
			eb.setFilterType(tl);
		}
		tl = MixFileIo.fromMessage(getCues().end);
		if (tl != null) {
			eb.setPad(tl);
		}
		eb.setVersion(1);
		return eb.build();
	}
	

	/**
	 * Builds the stored form that loadFrom reads back: the song index becomes the four-part id and
	 * the eq is boxed value by value.
	 */
	public MixTransition toMessage() {
		Gadget gid = CueFactory.createGadget(getBeat());
		MixTransitionBuilder result = MixTransition.newBuilder();
		result.setSongGid1(gid.x1);
		result.setSongGid2(gid.y1);
		result.setSongGid3(gid.x2);
		result.setSongGid4(gid.y2);
		result.setSamplesPerMeasure(getMode());
		if (getEnvelope() != null) {
			Vector svEq = new Vector();
			float[] eq = getEnvelope();
			for (int i = 0; i < eq.length; i++) {
				svEq.add(Float.valueOf(eq[i]));
			}
			result.setEq(svEq);
		}
		result.setFlags(getLevel());
		// A zero start is left out; on load, a missing color index leaves the start untouched.
		if (getStart() != 0) {
			result.setColorTableIdx(getStart());
		}
		result.setReplayGain(getVolume());

		// Without a fade, the before, after and duration fields are still written, as zeros.
		Transition tUpdate = getFade();
		if (tUpdate != null) {
			tUpdate.writeTo(result);
		} else {
			// write an empty update 
			result.setBeforeStartSamples(0);
			result.setAfterStartSamples(0);
			result.setTransitionDurationMeasures(0f);
		}
		if (getCues() != null) {
			result.setEnvelopes(buildSettings());
		}
		Extent[] cues = getEffects();
		for (Extent effect : cues) {
			result.addCue(effect.fireChange());
		}
		result.setTimeStretcher(getLength());
		String lastSeen = getLabel();
		// A null or empty label is not written, so loading such a message leaves the label
		// unchanged.
		if (lastSeen != null && lastSeen.length() > 0) {
			result.setLastSeenMp3(lastSeen);
		}
		return result.build();
	}


	/**
	 * The four-part global id of the entry's song, as toMessage writes it
	 */
	public long[] getFingerprint() {
		Gadget gid = CueFactory.createGadget(getBeat());
		return new long[] { gid.x1, gid.y1, gid.x2, gid.y2 };
	}

	public boolean hasExtra() {
		return getFadeLength() != 0;
	}


	/**
	 * Pulls the mode into the range AppContext.minMode to AppContext.maxMode: a mode below the
	 * minimum becomes the minimum, a mode above the maximum becomes the maximum, and anything in
	 * between is kept.
	 */
	public void clampToRange() {
		if (getMode() < AppContext.minMode) {
			setMode(AppContext.minMode);
		} else if (getMode() > AppContext.maxMode) {
			setMode(AppContext.maxMode);
		}
	}

	/**
	 * Stores the track's file path as the label while the shared lock is released, with the change
	 * wrapped in the tempo song's enterNest and exitNest; startTiming runs after the nest closes.
	 */
	public void writeTo(Track cue) {
		LockHelper.releaseSharedLock();
		Song tInfo = getTempoSource();
		tInfo.enterNest();
		setLabel(cue.getFile().toString());
		tInfo.exitNest();
		LockHelper.startTiming();
	}

}
